/*
 * One mail exchanger record holding the queried host, the exchanger name or address, and its
 * preference. The two-argument constructor sets the preference to 10. decode reads the 16-bit
 * preference before the domain name, in the order of a DNS MX record, and leaves host for callers
 * to set.
 */
package com.torrovel.naramail.dns;

import java.io.IOException;

public class MailExchanger {
    private int     preference;
    private String  mx;
    private String  host;

    public MailExchanger() {
    }

    public MailExchanger(String host, String mx) {
        this(host, mx, 10);
    }
    
    public MailExchanger(String host, String mx, int preference) {
        this.host = host;
        this.mx   = mx;
        this.preference = preference;
    }

    public void decode(DNSInputStream dnsIn) throws IOException {
        preference = dnsIn.readShort();
        mx = dnsIn.readDomainName();
    }

    public String getMX() {
        return mx;
    }
    
    public void setMX(String mx) {
        this.mx = mx;
    }
    
    public int getPreference() {
        return preference;
    }
    
    public void setPreference(int preference) {
        this.preference = preference;
    }

    public String getHost() {
        return host;
    }
    
    public void setHost(String host) {
        this.host = host;
    }
    
    /**
     * Tab-indented line with preference and exchanger only; host is not included.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("\tpreference = ").append(preference).append(", mail exchanger = ").append(mx);
        return b.toString();
    }    
}
