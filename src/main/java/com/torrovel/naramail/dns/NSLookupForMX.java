/*
 * Looks up MX records for a host name and collects them in answers, sorted by ascending
 * preference. The constructors chain defaults: the name server DNS_DOMAIN, the timeout
 * DNS.TIMEOUT, and the protocol "TCP". Any protocol string other than "TCP" selects UDP. On the
 * TCP path, exchangers stay as names. On the UDP path, each exchanger is further resolved to
 * A-record addresses on the same socket. Lookup failures propagate out of the constructor as
 * DomainNotFoundException or IOException, and get returns the collected list.
 */
package com.torrovel.naramail.dns;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

public class NSLookupForMX {
    private static final String DNS_DOMAIN = "ns.company.example";
    
    /**
     * MailExchanger entries gathered by either query path; sort replaces this Vector with a new
     * one.
     */
    private Vector answers = new Vector();

    //  도메인으로 쿼리.
    public NSLookupForMX( String hostName )
    throws DomainNotFoundException, IOException {
        this( hostName, DNS_DOMAIN);
    }
    
    public NSLookupForMX( String hostName, String nameServer )
    throws DomainNotFoundException, IOException {
        this( hostName, nameServer, DNS.TIMEOUT );
    }
    
    public NSLookupForMX(String hostName, String nameServer, int timeout)
    throws DomainNotFoundException, IOException {
        this( hostName, nameServer, timeout, "TCP");
    }

    public NSLookupForMX(String hostName, String nameServer, int timeout, String protocol)
    throws DomainNotFoundException, IOException {
        if(!(hostName.equals("localhost") || hostName.equals("127.0.0.1"))) {
            if(protocol.equals("TCP")){
                doTCPQuery(hostName, nameServer, timeout);
            }else{
                doUDPQuery(hostName, nameServer, timeout);
            }
            sort();            
        }
    }
    
    /**
     * Sends one MX query over a new TCP connection and stamps each answer with the queried host.
     * Only exchangers whose names pass InternetDomainAddress.isValid are kept. The socket is
     * closed in finally, and close errors are ignored.
     */
    public void doTCPQuery(String hostName, String nameServer, int timeout)
    throws DomainNotFoundException, IOException {
        Socket socket = null;

        try {
            socket = new Socket(nameServer, DNS.PORT);
            socket.setSoTimeout(timeout);
            // 15 = MX, 1 = IN
            Vector mxAnswers = doTCPLookup(new DNSQuery(hostName, DNS.TYPE_MX, 1), socket);
            int size = mxAnswers.size();
            for(int i = 0; i < size; i++) {
                MailExchanger mx = (MailExchanger)mxAnswers.elementAt(i);
                mx.setHost(hostName);
                if(InternetDomainAddress.isValid(mx.getMX())) {
                    answers.addElement(mx);
                }
            }
        } finally {
            try {
                if(socket != null) {
                    socket.close();
                }
            } catch(IOException ioe) {
            }
        }
    }

    /**
     * DNS 서버와 TCP 통신.
     * @param query
     * @param socket
     * @return 응답 레코드 목록.
     * @throws DomainNotFoundException
     * @throws IOException
     */
    public Vector doTCPLookup(DNSQuery query, Socket socket)
    throws DomainNotFoundException, IOException {
        sendQuery(query, socket);
        getResponse(query, socket);
        
        return query.getAnswers();
    }
    
    /**
     * Sends the MX query, then an A query for each exchanger on the same datagram socket. Each
     * address becomes its own entry carrying the exchanger's host and preference. For example, one
     * exchanger with preference 10 and two addresses yields two entries at preference 10. An
     * exchanger with no addresses, or whose name is not found, is kept by name. This path applies
     * no name validity check.
     */
    public void doUDPQuery( String hostName, String nameServer, int timeout )
    throws UnknownHostException, DomainNotFoundException, IOException {
        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
            socket.setSoTimeout( timeout );
            // 15 = MX, 1 = IN
            Vector mxAnswers = doUDPLookup( new DNSQuery( hostName, DNS.TYPE_MX, 1 ), socket, nameServer );
            int size = mxAnswers.size();
            for( int i = 0; i < size; i++ ) {
                MailExchanger mx = ( MailExchanger )mxAnswers.elementAt( i );
                mx.setHost( hostName );
                // 1 = A, 1 = IN
                Vector ipAnswers = null;
                try {
                    ipAnswers = doUDPLookup( new DNSQuery( mx.getMX(), DNS.TYPE_A, 1 ), socket, nameServer );
                } catch( DomainNotFoundException dnfe ) {
                    // an exchanger whose name is unknown has no address either; the others remain
                }
                if( ( ipAnswers != null ) && ( ipAnswers.size() > 0 ) ) {
                    for( int j = 0; j < ipAnswers.size(); j++ ) {
                        IPAddress ip = ( IPAddress )ipAnswers.get( j );
                        MailExchanger m = new MailExchanger();
                        m.setHost( mx.getHost() );
                        m.setMX( ip.toByteString() );
                        m.setPreference( mx.getPreference() );
                        answers.addElement( m );
                    }
                } else {
                    answers.addElement( mx );
                }
            }
        } finally {
            if( socket != null ) socket.close();
        }
    }

    /**
     * Any InterruptedIOException, such as a receive timeout, triggers a resend. count goes 0, 1,
     * 2, 3, so the query is sent four times before the IOException is thrown. The name server is
     * resolved again on every attempt.
     */
    public Vector doUDPLookup( DNSQuery query, DatagramSocket socket, String nameServer )
    throws DomainNotFoundException, IOException {
        boolean received = false;
        int count = 0;
        while( !received ) {
            try {
                sendQuery( query, socket, InetAddress.getByName( nameServer ) );
                getResponse( query, socket );
                received = true;
            } catch( InterruptedIOException ie ) {
                if( count++ < 3 ) continue;
                throw new IOException( "no response received from nameserver" );
            }
        }
        return query.getAnswers();
    }
    
    /**
     * DNS over TCP prefixes each message with its two-byte length. The streams are left open
     * because the caller closes the socket.
     */
    public void sendQuery( DNSQuery query, Socket socket ) throws IOException {
        BufferedOutputStream bufferedOut = new BufferedOutputStream( socket.getOutputStream() );
        DataOutputStream dataOut = new DataOutputStream( bufferedOut );
        byte[] data = query.extractQuery();
        dataOut.writeShort( data.length );
        dataOut.write( data );
        dataOut.flush();
    }

    public void sendQuery( DNSQuery query, DatagramSocket socket, InetAddress nameServer ) throws IOException {
        byte[] data = query.extractQuery();
        DatagramPacket packet = new DatagramPacket( data, data.length, nameServer, DNS.PORT );
        socket.send( packet );
    }

    /**
     * Reads the two-byte unsigned length, then exactly that many bytes. readFully throws
     * EOFException if the connection ends early.
     */
    public void getResponse( DNSQuery query, Socket socket ) throws DomainNotFoundException, IOException {
        InputStream bufferedIn = new BufferedInputStream( socket.getInputStream() );
        DataInputStream dataIn = new DataInputStream( bufferedIn );
        int responseLength = dataIn.readUnsignedShort();
        byte[] data = new byte[ responseLength ];
        dataIn.readFully( data );
        query.receiveResponse( data, responseLength );
    }
    
    /**
     * The 512-byte buffer matches the classic UDP DNS message size, and a longer datagram is cut
     * to the buffer's length. Only packet.getLength() bytes are handed to the query.
     */
    public void getResponse( DNSQuery query, DatagramSocket socket ) throws DomainNotFoundException, IOException {
        byte[] buffer = new byte[ 512 ];
        DatagramPacket packet = new DatagramPacket( buffer, buffer.length );
        socket.receive( packet );
        query.receiveResponse( packet.getData(), packet.getLength() );
    }

    public int size() {
        if( answers == null )
            return 0;
        else
            return answers.size();
    }
    
    public Vector get() {
        return answers;
    }
    
    /**
     * An exchange sort in ascending preference, swapping only on a strictly greater value. For
     * example, preferences 20, 10, 30 come out as 10, 20, 30. The result goes into a fresh Vector.
     */
    private void sort() {
        int size = answers.size();
        
        if( size <= 1 ) return;
        
        MailExchanger[] mailExchangerArray = new MailExchanger[ size ];
        answers.toArray( mailExchangerArray );
        MailExchanger mailExchangerTemp = null;
        
        for( int i = 0; i < size; i++ ) {
            for( int j = i + 1; j < size; j++ ) {
                if( mailExchangerArray[i].getPreference() > mailExchangerArray[j].getPreference() ) {
                    mailExchangerTemp = mailExchangerArray[i];
                    mailExchangerArray[i] = mailExchangerArray[j];
                    mailExchangerArray[j] = mailExchangerTemp;
                }
            }
        }
        
        answers = new Vector();
        
        for( int i = 0; i < size; i++ ) {
            answers.add( mailExchangerArray[i] );
        }        
    }    

    /**
     * Looks up hotmail.com through the default name server over TCP, then prints the count and
     * each record.
     */
    public static void main(String[] args) throws Exception {
        String domain = "hotmail.com";
        
        NSLookupForMX lookup = new NSLookupForMX(domain);
        
        Vector list = lookup.get();
        System.out.println("found: "+list.size());
        
        for(int i=0; i<list.size(); i++) {     
            MailExchanger mx = (MailExchanger)list.get(i);
            
            System.out.println("mx: ["+mx.toString()+"]");
        }
    }
}
