/*
 * Writes one message into the mail queue. init stores an InjectState in a static field shared by
 * all instances, and it must run before inject, which otherwise throws IOException. Each inject
 * call splits the space-separated recipient string and creates a new file in the inject directory,
 * through InjectOutputStream for a Part or InjectWriter for text. It writes a header and then the
 * body, and closing the file moves it into the pid directory.
 */
package com.torrovel.naramail.inject;

import com.torrovel.util.StopWatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.Part;

public class InjectHandler {
    /**
     * Static, so one init serves every instance of the handler in the JVM.
     */
    private static boolean init = false;
    private static InjectState state;
    
    public InjectHandler() {
    }
    
    /**
     * Derives both directories from the queue root with no size limit, so "/q" gives "/q/inject"
     * and "/q/pid".
     */
    public void init(String mqueuePath) {
        init(mqueuePath + File.separator + "inject", mqueuePath + File.separator + "pid", 0L);
    }
    
    public void init(String injectPath, String pidPath, long maxMailSize) {
        synchronized (this) {
            // The state is replaced before the flag is set, so a caller that sees init true also
            // has a state to use.
            state = new InjectState(injectPath, pidPath, maxMailSize);
        
            init = true;
        }
    }
    
    public boolean isInitialized() {
        return init;
    } 
    
    /**
     * The part is written straight after the header; a MessagingException is passed on as an
     * IOException carrying only its message. On failure the partial file is deleted before close.
     */
    public void inject(String senderAddress, String recipients, Part part) throws IOException {
        if (!init)
            throw new IOException("not initialize, must init()");
            
        ArrayList recipientList = new ArrayList(); // recipient list
        parseRecipients(recipients, recipientList);

        InjectOutputStream out = new InjectOutputStream(state);

        try {
            out.open();
            out.init(senderAddress, recipientList);
            
            part.writeTo(out.getOutputStream());
        } catch (MessagingException me) {
            out.clean();
            throw new IOException(me.getMessage());
        } catch (IOException ioe) {
            out.clean();
            throw ioe;
        }finally {
            out.close();
        }
    }

    public void inject(String senderAddress, String recipients, String message) throws IOException {
        if (!init)
            throw new IOException("not initialize, must init()");
            
        ArrayList recipientList = new ArrayList(); // recipient list
        parseRecipients(recipients, recipientList);

        InjectWriter out = new InjectWriter(state);

        try {
            out.open();
            out.init(senderAddress, recipientList);
            
            out.write(message);
        } catch (IOException ioe) {
            // The file is deleted before close runs, so close finds nothing to move and nothing
            // reaches the pid directory.
            out.clean();

            throw ioe;
        } finally {
            out.close();
        }
    }
    
    /**
     * Splits on single spaces: "a@x b@y" gives [a@x, b@y]; two spaces in a row add an empty entry;
     * a trailing space adds nothing because the loop ends; an empty string leaves the list empty.
     */
    private void parseRecipients(String line, ArrayList recipientList) {
        for (int sp=0, ep=0; sp < line.length(); sp = ep+1) {
            ep = line.indexOf(" ", sp);
            if (ep == -1) {
                recipientList.add(line.substring(sp, line.length()));
                break;
            }
            recipientList.add(line.substring(sp, ep));
        }
    }

    public static void main(String[] args) throws Exception {
        StopWatch sw = new StopWatch();
        sw.start();

        InjectHandler inject = new InjectHandler();
        inject.init("/var/spool/naramail/mqueue/inject", "/var/spool/naramail/mqueue/pid", 0L);
        inject.inject("sender@sender.example", "recipient@recipient.example", "test mail");

        sw.stop();
        System.out.println("time: " + sw);
    }
}
