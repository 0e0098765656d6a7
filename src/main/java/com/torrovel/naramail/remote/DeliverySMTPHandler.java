/*
 * Delivers one queued mail to its single recipient over SMTP and files the outcome back into the
 * queue. run calls delivery, which builds the session and connects through the MX manager, then
 * sends HELO, MAIL, RCPT and DATA in turn, stopping at the first reply that does not match. It
 * then sends QUIT. commit reads the session's last state to choose success, bounce or retry. If
 * the session is null, init has already filed the mail, and commit does nothing.
 */
package com.torrovel.naramail.remote;

import com.torrovel.io.InternetPrintWriter;
import com.torrovel.naramail.dns.DomainNotFoundException;
import com.torrovel.naramail.mailet.SMTPConstants;
import com.torrovel.naramail.queue.MailInformation;
import com.torrovel.naramail.queue.MailMessage;
import com.torrovel.naramail.queue.MailQueue;
import com.torrovel.naramail.queue.QueueException;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.ParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.logging.Logger;

public class DeliverySMTPHandler implements SMTPConstants, Runnable{
    private MailInformation mi;
    private Socket socket;
    private BufferedReader in;
    private InternetPrintWriter out;
    private Logger log;
    private long mailSize;
    private String hostname;
    private NaramailEnvironment environment;
    private MailQueue mailQueue;
    private DeliveryState state;
    private MailExchangerManager mxManager;
    private DeliverySession session;

    public DeliverySMTPHandler(Logger log, NaramailEnvironment environment, MailQueue mailQueue, MailInformation mi,
                               DeliveryState state, MailExchangerManager mxManager){
        this.log = log;
        this.environment = environment;
        this.mailQueue = mailQueue;
        this.mi = mi;
        this.state = state;
        this.mxManager = mxManager;
    }

    /**
     * A bad address cleans the mail out of the queue and leaves session null. Other IOExceptions
     * from connecting reach delivery with a live session, so commit later retries or bounces the
     * mail.
     */
    public boolean init() throws IOException, QueueException{
        try{
            session = new DeliverySession(mi.getFrom(), mi.getTo());
            return initConnection();
        }catch(ParseException pe){
            mi.setErrMessage("invalid address: "+mi.getFrom()+" or "+mi.getTo());
            mailQueue.cleanMessage(mi);
            return false;
        }
    }

    private boolean initConnection() throws IOException, QueueException{
        try{
            // The MX lookup uses the recipient's host; the exchangers are asked on remote/port.
            socket = mxManager.getConnection(session.getTo().getHost(), state.getPort());
            // Read timeout, in milliseconds, applied to each reply wait until the DATA phase
            // raises it.
            socket.setSoTimeout(state.getTimeout());
            session.setSocket(socket);
            return true;
        }catch(DomainNotFoundException dnfe){
            mi.setErrMessage(session.getName()+"host not found: "+session.getTo().getHost());
            // An unknown domain bounces the mail at once; the session is dropped so that commit
            // does not file the mail a second time.
            mailQueue.bounceMessage(mi);
            session = null;
            return false;
        }
    }

    /**
     * The session is closed whether delivery succeeded, failed or threw.
     */
    public void run(){
        try{
            delivery();
        }catch(QueueException qe){
            getLog().info(session.getName()+"trouble queue: "+ExceUtil.print(qe));
        }finally{
            if(session != null) session.close();
        }
    }

    private void delivery() throws QueueException {
        try{
            if(init()){
                // The && chain stops at the first rejected reply, leaving that reply in the
                // session state for commit. QUIT is sent whenever a connection was made.
                if(isDeliveryReady() && doHELO() && doMAIL() && doRCPT()) doDATA();
                doQUIT();
            }
        }catch(InterruptedIOException iioe){
            // A completed session keeps its state, so a late network error cannot turn a delivered
            // mail into a retry.
            if(!session.isComplete()) session.setState("interrupted "+iioe);
        }catch(IOException ioe){
            if(!session.isComplete()) session.setState("network trobule "+ioe);
        }finally{
            commit();
        }
    }

    /**
     * A transient failure with no retries left is logged with "2" plus the first three characters
     * of the state, so "451 try later" becomes "2451". Other non-error failures log "2999", and a
     * permanent error bounces without an analysis log line.
     */
    private void commit() throws QueueException{
        // 주소 오류로 세션이 만들어지지 않은 경우 메시지는 이미 정리되었다.
        if(session == null) return;
        if(session.isComplete()) {
            mailQueue.successMessage(mi);
            environment.getAnalysisLog().writeLog(session.getFrom().toString(), session.getTo().toString(),
                String.valueOf(mailSize),"2000");
        } else {
            mi.setErrMessage(session.getState());
            if(session.isError()) {
                mailQueue.bounceMessage(mi);
            } else if(session.isTransient()) {
                if(mailQueue.hasMoreRetry(mi)){
                    mailQueue.retryMessage(mi);
                } else {
                    mailQueue.bounceMessage(mi);
                    environment.getAnalysisLog().writeLog(session.getFrom().toString(), session.getTo().toString(),
                        String.valueOf(mailSize),"2"+session.getState().substring(0, 3));
                }
            } else {
                if(mailQueue.hasMoreRetry(mi)){
                    mailQueue.retryMessage(mi);
                } else {
                    mailQueue.bounceMessage(mi);
                    environment.getAnalysisLog().writeLog(session.getFrom().toString(), session.getTo().toString(),
                        String.valueOf(mailSize),"2999");
                }
            }
        }
    }

    /**
     * In a multi-line reply such as "250-SIZE" then "250 OK", the lines with '-' at index 3 are
     * skipped and the last line is returned. End of stream throws, and that ends up as a
     * network-trouble state.
     */
    private String readResponse() throws InterruptedIOException, IOException{
        String responseString = null;
        while((responseString = session.getReader().readLine()) != null){
            responseString = responseString.trim();
            if(responseString.indexOf("-") != 3) break;
        }
        if(responseString == null) throw new IOException("response is null");
        return responseString;
    }

    private boolean isDeliveryReady() throws InterruptedIOException, IOException{
        session.setState(readResponse());
        getLog().finer(session.getState());
        // 220 is the SMTP greeting for a ready service, and any other greeting ends the exchange
        // before HELO.
        return session.getState().startsWith("220");
    }

    private boolean doHELO() throws InterruptedIOException, IOException{
        session.getWriter().println("HELO "+environment.getDomainList().getDomain());
        getLog().finer("HELO "+environment.getDomainList().getDomain());
        session.setState(readResponse());
        getLog().finer(session.getState());
        return session.getState().startsWith(DeliveryState.OK_PREFIX);
    }

    private boolean doMAIL() throws InterruptedIOException, IOException{
        session.getWriter().println("MAIL FROM: <"+session.getFrom().toString()+">");
        getLog().finer("MAIL FROM: <"+session.getFrom().toString()+">");
        session.setState(readResponse());
        getLog().finer(session.getState());
        return session.getState().startsWith(DeliveryState.OK_PREFIX);
    }

    private boolean doRCPT() throws InterruptedIOException, IOException{
        session.getWriter().println("RCPT TO: <"+session.getTo().toString()+">");
        getLog().finer("RCPT TO: <"+session.getTo().toString()+">");
        session.setState(readResponse());
        getLog().finer(session.getState());
        return session.getState().startsWith(DeliveryState.OK_PREFIX);
    }

    private boolean doDATA() throws FileNotFoundException, InterruptedIOException, IOException{
        session.getWriter().println("DATA");
        getLog().finer("DATA");
        session.setState(readResponse());
        getLog().finer(session.getState());
        // 354 asks for the message body, and any other reply leaves that reply as the state.
        if(!session.getState().startsWith("354")) return false;

        BufferedReader in = null;
        try{
            MailMessage message = new MailMessage(mailQueue.getQueueDirectory().mess.getPath(), mi.getName());
            File messageFile = message.getFile();
            // Set only here, so failures before DATA are logged with a size of 0.
            mailSize = messageFile.length();
            in = new BufferedReader(new FileReader(messageFile));
            String stringLine = null;
            while((stringLine = in.readLine()) != null){
                // The stored file holds the lines unstuffed, so a leading dot is doubled here.
                session.getWriter().println(stringLine.startsWith(".")? "."+stringLine: stringLine);
                getLog().finer(stringLine);
            }
        }finally{
            try{
                if(in != null) in.close();
            }catch(IOException ioe){
                getLog().finer(session.getName()+"unable to close the message file: "+ioe);
            }
            in = null;
        }
        // The lone dot ends the body, and the doubling above keeps any stored line from being read
        // as that end.
        session.getWriter().println(".");
        getLog().finer(".");
        // The longer DATA timeout covers the server's work on the whole message before its final
        // reply.
        session.getSocket().setSoTimeout(state.getDataTimeout());
        session.setState(readResponse());
        getLog().finer(session.getState());
        if(session.getState().startsWith(DeliveryState.OK_PREFIX)){
            // The reply text is replaced by the completion marker, which commit relies on to
            // report success.
            session.setState(DeliveryState.DELIVERY_COMPLETE);
            return true;
        }else{
            return false;
        }
    }

    /**
     * The reply to QUIT is not read, and the socket is closed later by session.close in run.
     */
    private void doQUIT(){
        session.getWriter().println("QUIT");
        getLog().finer("QUIT");
    }

    private Logger getLog(){
        return log;
    }
}
