/*
 * Looks up a Unix account by its exact login name. getUser reads the matching /etc/passwd line
 * into a UnixUserBean, then stores the second field of the matching /etc/shadow line as the
 * password, then reads each line of the home directory's .forward file as a forward address. Each
 * lookup opens one file through open, scans it line by line comparing the text before the first
 * colon with the name, and releases it in close. Because fin and in are shared fields holding one
 * open file at a time, calls on one instance must not overlap.
 */
package com.torrovel.naramail.driver.unix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * 유닉스의 /etc/passwd의 정보를 얻어오는 클래스
 */
public class UserToPasswd {
    private final String PASSWD_PATH   = "/etc/passwd";
    private final String SHADOW_PATH   = "/etc/shadow";
    private final String FORWARD_FILE  = ".forward";
    
    /**
     * Set by open and reset to null by close; every public lookup pairs the two in try/finally so
     * the file is released even when reading throws.
     */
    private FileReader     fin     = null;
    private BufferedReader in      = null;
    
    /**
     * 유저 정보를 password, .forward과 함께 얻는다.
     *
     * @param idx 유저이름
     * @return bean
     */
    public UnixUserBean getUser(String idx) throws IOException {
        UnixUserBean userbean = null;
        String      password = null;
        
        // The passwd lookup comes first, so an unknown or malformed entry returns null before the
        // shadow file is ever opened.
        userbean = getUserInformation(idx);
        if (userbean == null)
            return null;
        
        // Null when the name has no shadow entry; that null is stored in the bean as is.
        password = getUserPassword(idx);
        userbean.setPassword(password);
        
        // Null when there is no .forward file or it is empty, and in that case the forward flag is
        // left as the bean had it.
        String[] forwardlist = getForwardList(userbean.getHome());
        if (forwardlist != null) {
            userbean.setForward(true);
            userbean.setForwardList(forwardlist);
        }

        return userbean;
    }

    /**
     * 앞에 해당하는 유저가 있는지?
     *
     * @param idx 유저
     * @return 있으면 true, 없으면 false;
     */
    public boolean find(String idx) throws IOException {
        boolean isFind = false;
        try {
            open(PASSWD_PATH);
            String line = null;
            // The match is exact on the first field, so looking up "root" does not match a line
            // starting "rootx:".
            while ((line = in.readLine()) != null) {
                if (find(line, idx)) {
                    isFind = true;
                    break;
                }
            }
        } finally {
            close();
        }
        return isFind;
    }
    
    /**
     * 유저정보를 얻어온다.
     *
     * @param idx 유저 부분 문자열 -앞에랑 비교
     * @return UnixUserBean 찾은 유저 없으면 null
     */
    public UnixUserBean getUserInformation(String idx) throws IOException {
        UnixUserBean data = null;
        try {
            open(PASSWD_PATH);

            String line = null;
            while ((line = in.readLine()) != null) {
                if (find(line, idx)) {
                    data = parsePasswdLine(line);
                    break;
                }
            }
        } finally {
            close();
        }
        return data;
    }

    /**
     * 유저 password를 얻어온다.
     *
     * @param idx 유저 부분 문자열 -앞에랑 비교
     * @return password 찾은 유저 없으면 null
     */
    public String getUserPassword(String idx) throws IOException {
        String data = null;
        try {
            // An IOException from opening or reading the shadow file propagates to the caller
            // after close has run.
            open(SHADOW_PATH);

            String line = null;
            while ((line = in.readLine()) != null) {
                if (find(line, idx)) {
                    data = parseShadowLine(line);
                    break;
                }
            }
        } finally {
            close();
        }
        return data;
    }
    
    private void open(String filename) throws IOException {
        fin = new FileReader(filename);
        in = new BufferedReader(fin);
    }
    
    /**
     * Errors from closing are swallowed, and both fields are always nulled so the next open starts
     * from a clean state.
     */
    private void close() {
        try {
            if (in != null)
                in.close();

            if (fin != null)
                fin.close();
        } catch (IOException ie) {
        } finally {
            in  = null;
            fin = null;
        }
    }
    
    /**
     * Lines without a colon never match, and the comparison is case-sensitive.
     */
    private boolean find(String line, String idx) {
        int colon = line.indexOf(':');
        if (colon == -1)
            return false;
        
        return (line.substring(0, colon).equals(idx));
    }
    
    /**
     * Reads the fields in order: id, a skipped password, uid, gid, name and home. A missing colon
     * or a non-numeric uid or gid returns null, so a malformed matching line looks the same to
     * getUser as an unknown user.
     */
    private UnixUserBean parsePasswdLine(String line) {
        int sp = 0, ep = 0;
        UnixUserBean userbean = new UnixUserBean();
        
        ep = line.indexOf(':');
        if (ep == -1)
            return null;
        userbean.setID(line.substring(0, ep));
        sp = ep +1;
        
        ep = line.indexOf(':', sp);
        if (ep == -1)
            return null;
        // password 넘어감
        sp = ep +1;
        
        ep = line.indexOf(':', sp);
        if (ep == -1)
            return null;
        
        try {
            // For "u:x:1:1:Name:/home/u:/bin/sh", sp points just past "u:x:", so this parses "1"
            // as the UID and the next step parses the following "1" as the GID.
            userbean.setUID(Integer.parseInt(line.substring(sp, ep)));
            sp = ep +1;
            
            ep = line.indexOf(':', sp);
            if (ep == -1)
                return null;
            userbean.setGID(Integer.parseInt(line.substring(sp, ep)));
        } catch (NumberFormatException nfe) {
            return null;
        }
        sp = ep +1;
        
        ep = line.indexOf(':', sp);
        if (ep == -1)
            return null;
        userbean.setName(line.substring(sp, ep));
        sp = ep +1;
        
        // The home field runs from sp up to the next colon, or to the end of a line without the
        // shell field, so for "u:x:1:1:Name:/home/u:/bin/sh" it yields "/home/u", and "" if empty.
        ep = line.indexOf(':', sp);
        if (ep == -1)
            ep = line.length();
        userbean.setHome(line.substring(sp, ep));
        
        return userbean;
    }
    
    /**
     * Returns the text between the first and second colons, so "u:hash:1:0:99999:::" gives "hash".
     */
    private String parseShadowLine(String line) {
        int sp = 0, ep = 0;
        
        ep = line.indexOf(':');
        //id 넘어감
        sp = ep +1;

        ep = line.indexOf(':', sp);

        return line.substring(sp, ep);
    }
    
    /**
     * With home "/home/u" this reads "/home/u/.forward"; every line, blank ones included, becomes
     * one entry, and an empty file gives null rather than an empty array.
     */
    private String[] getForwardList(String home) throws IOException {
        Vector list = new Vector();
        File   forwardfile = new File(home+File.separator+FORWARD_FILE);
        if (!forwardfile.exists())
            return null;

        try {
            open(home+File.separator+FORWARD_FILE);
            
            String line = null;
            while ((line = in.readLine()) != null)
                list.addElement(line);
        } finally {
            close();
        }

        if (list.size() <= 0)
            return null;

        return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * Looks up one fixed account and prints the resulting bean, or null when it is not found.
     */
    public static void main(String[] args) throws IOException {
        UserToPasswd utp = new UserToPasswd();
        
        UnixUserBean userbean = utp.getUser("sampleuser");
        System.out.println(userbean);
    }
}
