package com.torrovel.naramail.dns;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One DNS question (RFC 1035): builds the query message and parses the answers of the response.
 */
public class DNSQuery {
    private static Random random = new Random();

    private String  name;
    private int     type;
    private int     clas;
    private int     id;
    private Vector  answers = new Vector();

    /**
     * @param name domain to look up, for example "example.com".
     * @param type record type, 15 = MX, 1 = A.
     * @param clas record class, 1 = IN.
     */
    public DNSQuery(String name, int type, int clas) {
        this.name = name;
        this.type = type;
        this.clas = clas;
        // Random 16-bit id, 0 to 65535, written first in the query.
        this.id   = random.nextInt(0x10000);
    }

    /**
     * Returns the query message: a 12-byte header asking for recursion, then the question.
     */
    public byte[] extractQuery() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            dataOut.writeShort(id);
            // flags: standard query, recursion desired
            dataOut.writeShort(0x0100);
            // one question, no answer, authority or additional records
            dataOut.writeShort(1);
            dataOut.writeShort(0);
            dataOut.writeShort(0);
            dataOut.writeShort(0);
            // The tokenizer drops empty labels, so "example.com." asks the same question as
            // "example.com".
            StringTokenizer labels = new StringTokenizer(name, ".");
            while(labels.hasMoreTokens()) {
                String label = labels.nextToken();
                // Length byte, then the label; writeBytes keeps only the low byte of each char.
                dataOut.writeByte(label.length());
                dataOut.writeBytes(label);
            }
            // A zero length byte ends the name.
            dataOut.writeByte(0);
            dataOut.writeShort(type);
            dataOut.writeShort(clas);
        } catch(IOException ioe) {
            // a ByteArrayOutputStream does not throw
        }
        return byteOut.toByteArray();
    }

    /**
     * Parses the answer section of a response. MX answers become MailExchanger, A answers become
     * IPAddress, and other records are skipped.
     * @param data the response message.
     * @param length number of bytes of data that hold the message.
     * @throws DomainNotFoundException if the server answers with a name error.
     */
    public void receiveResponse(byte[] data, int length) throws DomainNotFoundException, IOException {
        DNSInputStream dnsIn = new DNSInputStream(data, 0, length);
        // Answers of an earlier response are dropped even if this parse fails.
        answers = new Vector();

        dnsIn.readShort();
        int flags = dnsIn.readShort();
        // The response code is the low 4 bits of the flags; any other code goes on to parse.
        if((flags & 0x000f) == DNS.RCODE_NAME_ERROR) {
            throw new DomainNotFoundException(name);
        }
        int questions = dnsIn.readShort();
        int answerCount = dnsIn.readShort();
        // Authority and additional sections are counted but never read.
        dnsIn.readShort();
        dnsIn.readShort();

        // The response repeats the question, which must be passed over before the answers.
        for(int i = 0; i < questions; i++) {
            dnsIn.readDomainName();
            dnsIn.readShort();
            dnsIn.readShort();
        }
        for(int i = 0; i < answerCount; i++) {
            dnsIn.readDomainName();
            int rrType = dnsIn.readShort();
            dnsIn.readShort();
            // The time to live is read and not kept.
            dnsIn.readInt();
            // The MX and A decoders read their own data, so the length is used only to skip other
            // types.
            int rdLength = dnsIn.readShort();
            if(rrType == DNS.TYPE_MX) {
                MailExchanger mx = new MailExchanger();
                mx.decode(dnsIn);
                answers.addElement(mx);
            } else if(rrType == DNS.TYPE_A) {
                IPAddress ip = new IPAddress();
                ip.decode(dnsIn);
                answers.addElement(ip);
            } else {
                dnsIn.skip(rdLength);
            }
        }
    }

    /**
     * Returns the answers of the last response, MailExchanger and IPAddress objects.
     */
    public Vector getAnswers() {
        return answers;
    }
}
