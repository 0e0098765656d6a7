/*
 * Finds the mail exchangers for a domain through NSLookupForMX, using the configured name server,
 * timeout and protocol. It then opens a TCP connection to the first exchanger that answers.
 * Connections are started without blocking and polled at fixed intervals, and the socket returned
 * is switched back to blocking mode. If no exchanger connects, the last recorded IOException is
 * thrown, or a plain "connect failed." IOException if none was recorded.
 */
package com.torrovel.naramail.remote;

import com.torrovel.naramail.dns.DomainNotFoundException;
import com.torrovel.naramail.dns.MailExchanger;
import com.torrovel.naramail.dns.NSLookupForMX;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Vector;

public class MailExchangerManager {
    private String hostName;
    private String nameServer;
    private int timeout;
    private String protocol;
    private int connectMaxRetry;
    private int connectPerRetry;
    private int connectDelay;

    public MailExchangerManager(String nameServer, int timeout, String protocol,
                                int connectMaxRetry, int connectPerRetry, int connectDelay){
        this.nameServer = nameServer;
        this.timeout = timeout;
        this.protocol = protocol;
        this.connectMaxRetry = connectMaxRetry;
        this.connectPerRetry = connectPerRetry;
        this.connectDelay = connectDelay;
    }

    public Socket getConnection(String host, int port) throws DomainNotFoundException, IOException{
        Vector mxs = getHostMXAddress(host);
        return tryConnection(mxs, port);
    }

    /**
     * A null result and an empty result both fall back to the domain itself as its only exchanger,
     * as SMTP does when a domain has no MX records.
     */
    private Vector getHostMXAddress(String host) throws DomainNotFoundException, IOException{
        Vector mxs = new NSLookupForMX(host, nameServer, timeout, protocol).get();
        if(mxs == null) {
            mxs = new Vector();
            mxs.addElement(new MailExchanger(host, host));
        } else if(mxs.size() == 0) {
            mxs.addElement(new MailExchanger(host, host));
        }
        return mxs;
    }

    private Socket tryConnection(Vector mxs, int port) throws IOException{
        SocketChannel sc = null;
        IOException exception = null;
        // Exchangers are tried in lookup order, capped by connectMaxRetry, so 3 MX records with a
        // cap of 10 give 3 attempts.
        for(int i=0; i<mxs.size() && i<connectMaxRetry; i++){
            try {
                sc = SocketChannel.open();
                sc.configureBlocking(false);
                InetSocketAddress mx = new InetSocketAddress(((MailExchanger)mxs.get(i)).getMX(),port);
                sc.connect(mx);
                int j=0;
                // The do-while sleeps before its first check, so each exchanger waits at least one
                // delay. A refused connection makes finishConnect throw, which moves on to the
                // next exchanger.
                do{
                    try {
                        //대기 후 연결이 진행 중이면 finishConnect()를 수행한다.
                        Thread.sleep(connectDelay);
                    } catch (InterruptedException e) {
                    }
                    if (sc.isConnectionPending())  sc.finishConnect();
                    j++;
                }while(j < connectPerRetry && !sc.isConnected());
                if(sc.isConnected()) {
                    //Connection 이후에는 blocking 통신으로 처리한다.
                    sc.configureBlocking(true);
                    return sc.socket();
                }
            } catch(IOException ioe) {
                // Only the latest failure is kept, so the exception thrown at the end belongs to
                // the last exchanger tried.
                exception = ioe;
            } catch(Exception e) {
                //그 밖의 예외는 IOException으로 감싼다.
                exception = new IOException(e.toString());
            }
            // A channel that did not connect is closed before the next exchanger is tried.
            try {
                if(sc != null) sc.close();
            } catch(IOException ioe) {
            }
        }
        // Reached when no exchanger connected. Exchangers that only ran out of polling time record
        // no exception, so if none threw, the generic message is used.
        if(exception != null) throw exception;
        else throw new IOException("connect failed.");
    }
}
