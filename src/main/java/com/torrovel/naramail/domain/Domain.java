package com.torrovel.naramail.domain;

import java.util.ArrayList;

/**
 * one line of the domain file: a domain and the other host names it goes by
 */
public class Domain {
    /** domain name */
    private String domain;
    /** other names of the domain */
    private ArrayList addresses = new ArrayList();

    /**
     * constructor
     * @param domain domain name
     */
    public Domain(String domain) {
        this.domain = domain;
    }

    /** add another name of the domain */
    public void addAddress(String address) {
        // Duplicates are kept; they only repeat in toString.
        addresses.add(address);
    }

    /** whether the host is the domain or one of its names, ignoring case */
    public boolean isContain(String host) {
        // domain must not be null; a null host matches nothing.
        if (domain.equalsIgnoreCase(host)) return true;
        for (int i = 0; i < addresses.size(); i++) {
            if (((String)addresses.get(i)).equalsIgnoreCase(host)) return true;
        }
        return false;
    }

    public String getDomain() {
        return domain;
    }

    public String toString() {
        // Names separated by single spaces, the domain first.
        StringBuffer buffer = new StringBuffer(domain);
        for (int i = 0; i < addresses.size(); i++) {
            buffer.append(' ').append(addresses.get(i));
        }
        return buffer.toString();
    }
}
