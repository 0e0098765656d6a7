package com.torrovel.naramail.dns;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the fields of a DNS message. The whole message stays in the buffer, so compressed domain
 * names can point back to any earlier offset.
 */
public class DNSInputStream extends ByteArrayInputStream {

    public DNSInputStream(byte[] data, int off, int len) {
        super(data, off, len);
    }

    /**
     * Reads one unsigned byte.
     */
    public int readByte() throws IOException {
        int b = read();
        if(b == -1) throw new EOFException("end of DNS message");
        return b;
    }

    /**
     * Reads an unsigned 16-bit value in network byte order.
     */
    public int readShort() throws IOException {
        // The left call runs first, so the first byte is the high one: 0x01 0x02 gives 258.
        return (readByte() << 8) | readByte();
    }

    /**
     * Reads a 32-bit value in network byte order.
     */
    public int readInt() throws IOException {
        // A value with the top bit set comes out negative as an int.
        return (readShort() << 16) | readShort();
    }

    /**
     * Reads a domain name as dotted labels without the final '.', for example "mx.example.com".
     * A compression pointer (two bytes with the top bits 11) ends the name here, and the rest is
     * read at the offset it gives. The root name gives "".
     */
    public String readDomainName() throws IOException {
        StringBuffer name = new StringBuffer();
        int len = readByte();
        while(len != 0) {
            if((len & 0xc0) == 0xc0) {
                // The offset counts from the message start, 14 bits: 0xc0 0x0c gives 12, just
                // after the header.
                int offset = ((len & 0x3f) << 8) | readByte();
                // The new stream runs from offset to the end of the data, so the pointer may reach
                // any earlier byte.
                DNSInputStream dnsIn = new DNSInputStream(buf, offset, count - offset);
                String tail = dnsIn.readDomainName();
                if(name.length() > 0 && tail.length() > 0) name.append('.');
                name.append(tail);
                break;
            }
            if(name.length() > 0) name.append('.');
            for(int i = 0; i < len; i++) {
                // Each byte becomes one char, so labels are read as Latin-1.
                name.append((char)readByte());
            }
            len = readByte();
        }
        return name.toString();
    }
}
