/*
 * Looks up users in a colon-separated passwd file and builds a BeehiveUserBean from the matching
 * line, then reads the user's home/forward file to fill the forward list. find and
 * getUserInformation scan the file through the shared fin and in fields via open and close, so one
 * instance must not run two lookups at once. getUser calls getUserInformation first and touches
 * the forward file only when a user was found.
 */
package com.torrovel.naramail.driver.beehive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * this class is implemented user to passwd
 */
public class UserToPasswd {

    private final String FORWARD_FILE = "forward";

    /** passwd file */
    private String passwdPath;

    /** reader */
    private FileReader fin = null;
    private BufferedReader in = null;

    public UserToPasswd(String passwdPath){
        this.passwdPath = passwdPath;
    }

    public BeehiveUserBean getUser(String idx)
        throws IOException
    {
        BeehiveUserBean userbean = null;
        String[] forwardlist;
        userbean = getUserInformation(idx);
        if (userbean == null) return null;
        forwardlist = getForwardList(userbean.getHome());
        if (forwardlist != null) {
            userbean.setForward(true);
            userbean.setForwardList(forwardlist);
        }
        return userbean;
    }

    public boolean find(String idx)
        throws IOException
    {
        try {
            open(passwdPath);
            String line = null;
            while ((line = in.readLine()) != null) {
                // An id matches only on an exact, case-sensitive compare with the text before the
                // first colon.
                if (find(line, idx)) return true;
            }
        }
        finally {
            close();
        }
        return false;
    }

    public BeehiveUserBean getUserInformation(String idx)
        throws IOException
    {
        try {
            open(passwdPath);
            String line = null;
            while ((line = in.readLine()) != null) {
                // The first line whose id matches decides the result. If that line is malformed,
                // parsePasswdLine returns null and no later line is read.
                if (find(line, idx)) return parsePasswdLine(line);
            }
        }
        finally {
            close();
        }

        return null;
    }

    private void open(String filename)
        throws IOException
    {

        fin = new FileReader(filename);
        in  = new BufferedReader(fin);
    }

    private void close() {
        try {
            // Both readers are closed with errors ignored, and both fields are cleared so the next
            // open starts fresh.
            if (in != null) in.close();
        }
        catch (IOException e) {}
        try {
            if (fin != null) fin.close();
        }
        catch (IOException e) {}
        in = null;
        fin = null;
    }

    private boolean find(String line, String idx) {
        int colon = line.indexOf(':');
        if (colon == -1) return false;
        return line.substring(0, colon).equals(idx);
    }

    /**
     * Expects id:password:domain:uid:gid:name:home, e.g. u1:pw:example.org:1001:100:User
     * One:/home/u1. Fewer than six colons, or a non-numeric uid or gid, returns null. home is the
     * rest of the line, so it may itself contain colons.
     */
    private BeehiveUserBean parsePasswdLine(String line) {
        int sp = 0;
        int ep = 0;
        BeehiveUserBean userbean = new BeehiveUserBean();

        // id
        ep = line.indexOf(':');
		
        if (ep == -1) return null; 
        userbean.setID(line.substring(0, ep));
        sp = ep + 1;
        
		ep = line.indexOf(':', sp);
        if (ep == -1) return null;
        userbean.setPassword(line.substring(sp, ep));
        sp = ep + 1;
        
        ep = line.indexOf(':', sp);
        if (ep == -1) return null;
        userbean.setDomain(line.substring(sp, ep));
        sp = ep + 1;

        // uid and gid
        ep = line.indexOf(':', sp);
        if (ep == -1) return null;
        try {
            userbean.setUID(Integer.parseInt(line.substring(sp, ep)));
            sp = ep + 1;

            ep = line.indexOf(':', sp);
            if (ep == -1) return null;

            userbean.setGID(Integer.parseInt(line.substring(sp, ep)));
        }
        catch(NumberFormatException nfe) {
            return null;
        }

        // user name
        sp = ep + 1;
        ep = line.indexOf(':', sp);
        if (ep == -1) return null;
        userbean.setName(line.substring(sp, ep));

        // home directory
        sp = ep + 1;
        userbean.setHome(line.substring(sp, line.length()));

        return userbean;
    }

    /** forward value */
    private String[] getForwardList(String home)
        throws IOException
    {
        Vector list = new Vector();

        File forwardfile = new File(new StringBuffer(String.valueOf(home)).append(File.separator).append(FORWARD_FILE).toString());
        // Without a forward file the user keeps forward false. An existing but empty file also
        // returns null, through the size check below.
        if (!forwardfile.exists()) return null;

        try {
            open(new StringBuffer(String.valueOf(home)).append(File.separator).append(FORWARD_FILE).toString());
            String line = null;
            while ((line = in.readLine()) != null) {
                // Every line is kept as read, blank ones included, and each one counts as one
                // forward address.
                list.addElement(line);
            }
        }

        finally {
            close();
        }
        if (list.size() <= 0) return null;
        String[] forwardList = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            forwardList[i] = (String)list.get(i);
        }

        return forwardList;
    }

    public static void main(String[] args)
        throws IOException
    {

        // Test entry that reads a fixed passwd path and prints the bean's toString.
        UserToPasswd utp = new UserToPasswd("/etc/user.db");

        BeehiveUserBean userbean = utp.getUser("sampleuser");

        System.out.println(userbean);
    }
}
