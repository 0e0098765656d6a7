/*
 * Checks domain-name syntax. isValid rejects null, empty, or a leading or trailing dot, then walks
 * the labels with parseDomainName. That method scans letters, digits and hyphens up to the next
 * dot and returns the dot's position. It returns -1 for any other character or for a label that
 * begins or ends with a hyphen.
 */
package com.torrovel.naramail.dns;

/**
 * 영문, 숫자, '-', '.' 만 허용.
 * abc.co.kr
 */
public class InternetDomainAddress {
    int pos = 0;

    /**
     * address : abc.co.kr.
     * @param address 검사할 도메인.
     * @return 유효하면 true.
     */
    public static boolean isValid(String address) {
        int n = 0;
        if(address == null || address.length() == 0)
            return false;

        // startswith '.' or endswith '.'
        char ch = address.charAt(0);
        if(ch == '.') return false;
        ch = address.charAt(address.length()-1);
        if(ch == '.') return false;

        // parse
        while((n = parseDomainName(address, n)) != -1) {
            if(n >= address.length()) return true;
            else if(address.charAt(n) == '.') {
                // An empty label returns its own starting position. So in "a..b" the call at 2
                // returns 2, and the dot before it rejects the name.
                if(n > 0 && address.charAt(n-1) == '.') return false;
                n++;
            } else {
                return false;
            }
        }
        return false;
    }

    private static int parseDomainName(String address, int pos) {
        char ch;
        int len = address.length();
        int p = pos;

        while(p < len) {
            ch = address.charAt(p);
            if((ch >= '0' && ch <= '9') ||
               (ch >= 'a' && ch <= 'z') ||
               (ch >= 'A' && ch <= 'Z') || ch == '-') {
                p++;
            } else if(ch == '.') {
                // p remains current position
                break;
            } else {
                return -1;
            }
        }
        // Rejects a hyphen at the label's first or last position. The last label of "hotmail.com-"
        // fails here, so isValid returns false.
        if(address.charAt(pos) == '-' || address.charAt(p-1) == '-')
            return -1;
        else
            return p;
    }

    public static void main(String[] args) throws Exception {
        String address = "hotmail.com-";
        if(isValid(address)) System.out.println("valid");
        else System.out.println("invalid");
        
    }
}
