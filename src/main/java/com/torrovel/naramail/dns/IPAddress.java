package com.torrovel.naramail.dns;

import java.io.IOException;

/**
 * IPv4 address read from the data of an A record.
 */
public class IPAddress {
    /**
     * All zero until decode is called.
     */
    private int[] address = new int[4];

    public IPAddress() {
    }

    /**
     * Reads the 4 address bytes of the A record data.
     */
    public void decode(DNSInputStream dnsIn) throws IOException {
        for(int i = 0; i < 4; i++) {
            // readByte is unsigned, so each part is 0 to 255 and prints without a sign.
            address[i] = dnsIn.readByte();
        }
    }

    /**
     * Returns the address as a dotted quad, for example "192.0.2.1".
     */
    public String toByteString() {
        StringBuffer b = new StringBuffer();
        for(int i = 0; i < 4; i++) {
            if(i > 0) b.append('.');
            b.append(address[i]);
        }
        return b.toString();
    }

    public String toString() {
        return toByteString();
    }
}
