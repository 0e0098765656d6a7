/*
 * Runs a background thread that repeatedly calls the auth manager's update at the interval read
 * from configuration. start calls init under the object lock, sets the operation flag and starts a
 * thread on this object. run loops while the flag holds, updating and then waiting out the
 * interval. stop clears the flag and interrupts the thread, so the loop ends at its next check or
 * sleep. init must succeed before a thread is created, because it sets timer and prepares the auth
 * manager's store and session timer.
 */
package com.torrovel.naramail.auth;

import com.torrovel.naramail.server.Daemon;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.configuration.Configuration;

import java.io.IOException;
import java.util.logging.Logger;

public class PopBeforeSmtpDaemon implements Daemon {
    private Configuration  configuration;
    private Logger         log;
    private boolean        operation = false;
    private Thread         server    = null;
    private String         name;
    private NaramailEnvironment environment;
    private long           timer;
    
    public PopBeforeSmtpDaemon(Configuration configuration, Logger log, NaramailEnvironment environment) {
        super();
        this.configuration = configuration;
        this.log = log;
        this.environment = environment;
        setName("[PopBeforeSmtpDaemon]");
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean init() {
        boolean flag;
        try {
            // Interval in milliseconds, since run compares it against differences of
            // currentTimeMillis; it defaults to 10000.
            timer = configuration.getChild("pop-before-smtp").getChild("daemon").getAttributeAsLong("sleep", 10000L);

            environment.getAuthManager().initStore();
            // The period attribute is multiplied by 1000, so the default 1200 becomes 1200000.
            environment.getAuthManager().setSessionTimer(
                    configuration.getChild("pop-before-smtp").getChild("session").getAttributeAsLong("period", 1200L) * 1000L);

            flag = true;
        } catch(IOException ioe) {
            getLog().info(new StringBuffer(String.valueOf(getName())).append("unable to initialize\n").append(ExceUtil.print(ioe)).toString());
            flag = false;
        }
        
        return flag;    
    }

    public void start() {
        // The lock and the null check keep repeated or concurrent start calls from creating a
        // second thread. If init fails, nothing is started and the call can be retried.
        synchronized(this) {            
            if(server == null) {
                if(!init())
                    return;
                
                setOperation(true);             
                server = new Thread(this);                
                server.start();
                getLog().info(new StringBuffer(String.valueOf(getName())).append("start").toString());
            }
        }
    }
    
    public void stop() {
        synchronized(this) {
            // Clearing the flag ends the outer loop, and the interrupt breaks any sleep in
            // progress. Nulling server lets a later start launch a new thread.
            if(server != null) {
                setOperation(false);
                server.interrupt();             
                server = null;
                getLog().info(new StringBuffer(String.valueOf(getName())).append("stop").toString());
            }
        }
    }

    public boolean isOperation() {
        return operation;
    }

    public void setOperation(boolean operation) {
        this.operation = operation;
    }

    public Logger getLog() {
        return log;
    }
    /**
     * Reports only whether a thread object is held, not whether that thread is still alive.
     */
    public String state() {
        StringBuffer buffer = new StringBuffer();
        
        if(server != null) {
            buffer.append("thread running");
        } else {
            buffer.append("WAIT");
        }
        
        return buffer.toString();
    }
    
    public void run() {
        long startTime =  System.currentTimeMillis();
        // The interval is waited out in slices of timer/60. With the default 10000, each sleep is
        // 166 ms, and update runs again once 10000 ms have passed since the last one. A timer
        // below 60 gives sleep(0).
        long sleep = (timer / 60);
        long nowTime;

        while(isOperation()) {
            try {                
                updateAuthManager();
                
                for(;;) {
                    nowTime = System.currentTimeMillis();
                    if((nowTime - startTime) < timer) {
                        Thread.sleep(sleep);
                    } else {
                        // Resetting startTime only when the interval has elapsed makes the next
                        // wait measure from this moment.
                        startTime = nowTime;
                        break;
                    }                    
                }
                
            } catch(InterruptedException ie) {
                // The interrupt sent by stop lands here and ends the thread, with a warning
                // logged.
                getLog().warning(new StringBuffer(String.valueOf(getName())).append("stop interrupted\n").append(ExceUtil.print(ie)).toString());
                break;
            }
        }
    }
    
    /**
     * An IOException from update is logged at finer level and swallowed, so the next cycle still
     * runs.
     */
    private void updateAuthManager() {
        try {
            environment.getAuthManager().update();
        } catch(IOException ioe) {
            getLog().finer(new StringBuffer("POP before SMTP error [UPDATE]: ").append(ioe.getMessage()).toString());
        }        
    }
}
