/*
 * Decides whether a dotted IPv4 address appears in a relay list file, rescanning the file from the
 * top on each match call. Lines that are empty or contain anything but digits and dots are
 * skipped. The other lines are split into four numbers by toIntArrayIP and compared slot by slot
 * with the caller's address. The reader and in fields hold the open file only between open and the
 * close in match's finally block.
 */
package com.torrovel.naramail.smtp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class RelayReader {
    private final int MAX_IP_ARRAY = 4;
    
    private final int NETMASK = 255;
    private final char DOT = '.';
    
    private FileReader reader = null;
    private BufferedReader in = null;
    
    private String filename;
    
    public RelayReader(String filename) {
        this.filename = filename;
    }
    
    /**
     * Returns false without reading when the file is absent. It also returns false when the
     * caller's ip, or any line before a match, fails to parse, because the NumberFormatException
     * is caught and the scan stops.
     */
    public boolean match(String ip) 
    throws IOException {
        File relayIPFile = new File(filename);
        if (!relayIPFile.exists()) return false;
        try {
            int[] ipArray = toIntArrayIP(ip);
            open(relayIPFile);
            String line = null;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || !isDigitOrDot(line)) continue;
                int[] relayIP = toIntArrayIP(line);
                for (int i = 0; i < relayIP.length; i++) {
                    // 0 은 해당 자리 이하 전체 허용
                    int address = relayIP[i]&NETMASK;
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
    
    /**
     * Slots that are never filled stay 0, so "10.1" becomes [10, 1, 0, 0] and, as a list entry,
     * matches any 10.1.x.x address; any text after a fourth dot is ignored.
     */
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
