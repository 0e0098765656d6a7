/*
 * Answers two lookups against one spam list file: matchUser compares a sender's user and host with
 * each line, and matchIP compares a dotted IPv4 address slot by slot. Each call opens the file,
 * returns on the first matching line and closes the file in a finally block. A missing file gives
 * false. IP and address entries can share one file, since matchIP skips any line that is not only
 * digits and dots.
 */
package com.torrovel.naramail.smtp;

import com.torrovel.naramail.mailet.InternetMailAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class SpamFilterReader {
    
    private final int MAX_IP_ARRAY = 4;
    
    private final int NETMASK = 255;
    private final String MAIL_DELIMITER = "@";
    private final char DOT = '.';
    
    private FileReader reader = null;
    private BufferedReader in = null;
    
    private String filename;
    
    public SpamFilterReader(String filename) {
        this.filename = filename;
    }
    
    /**
     * A line containing @ must match both the user and the lowercased host. A line without @
     * matches a sender whose lowercased host equals it, or else whose user equals it: spam.example
     * matches any sender at that host, and bob matches bob at any host. Only the sender's host is
     * lowercased; the list text and the user part are compared exactly as written.
     */
    public boolean matchUser(InternetMailAddress senderAddress)
    throws IOException {
        File SpamFile = new File(filename);
        if (!SpamFile.exists()) return false;
        try {
            // Unlike matchIP, this method catches nothing, so an IOException from opening or
            // reading reaches the caller after close runs.
            open(SpamFile);
            String line = null;
            String user = null;
            String domain = null;
            int index = -1;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if ((index = line.indexOf(MAIL_DELIMITER)) != -1) {
                    user = line.substring(0, index);
                    domain = line.substring(index + MAIL_DELIMITER.length());
                    if ((senderAddress.getUser().equals(user)) && senderAddress.getHost().toLowerCase().equals(domain)) {
                        return true;
                    }
                } else if((senderAddress.getHost().toLowerCase()).equals(line)) { // domain 만 존재할 경우.
                    return true;
                } else if((senderAddress.getUser()).equals(line)) { // user 만 존재할 경우.
                    return true;
                }
            }
            return false;
        } finally {
            close();
        }
    }
    
    public boolean matchIP(String ip) 
    throws IOException {
        File SpamFile = new File(filename);
        if (!SpamFile.exists()) return false;
        try {
            int[] ipArray = toIntArrayIP(ip);
            open(SpamFile);
            String line = null;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || !isDigitOrDot(line)) continue;
                // 10.0 becomes [10, 0, 0, 0] and matches any 10.x.x.x at slot 1. A difference in
                // an earlier slot moves on to the next line, and a line that fails to parse ends
                // the scan with false.
                int[] spammerIP = toIntArrayIP(line);
                for (int i = 0; i < spammerIP.length; i++) {
                    // 0 은 해당 자리 이하 전체 매치
                    int address = spammerIP[i]&NETMASK;
                    if (address == 0) return true;
                    if (address != ipArray[i]) break;
                    if (i >= 3) return true;
                }
            }
            return false;
        } catch (NumberFormatException nfe) {
        } finally {
            close();
        }
        return false;
    }
    
    public boolean isDigitOrDot(String str) {
        int length = str.length();
        char c = ' ';
        for (int i = 0; i < length; i++) {
            c = str.charAt(i);
            if (!Character.isDigit(c) && c != DOT) return false;
        }       
        return true;
    }
    
    public int[] toIntArrayIP(String ip) throws NumberFormatException {
        int sp = 0;
        int ep = 0;
        int[] ipArray = new int[MAX_IP_ARRAY];
        for (int i = 0; (i < MAX_IP_ARRAY) && (sp < ip.length()); i++) {
            ep = ip.indexOf(DOT, sp);
            if (ep == -1) {
                ipArray[i] = Integer.parseInt(ip.substring(sp, ip.length()));
                break;
            }
            ipArray[i] = Integer.parseInt(ip.substring(sp, ep));
            sp = ep + 1;            
        }
        return ipArray;
    }
    
    private void open(File file) throws IOException {
        this.reader = new FileReader(file);
        this.in = new BufferedReader(reader);
    }
    
    private void close() {
        try {
            if (in != null) in.close();
            if (reader != null) reader.close();
        } catch (IOException ex) {
        }      
        in = null;
        reader = null;
    }

    
}
