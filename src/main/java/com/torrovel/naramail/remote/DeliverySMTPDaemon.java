/*
 * Polls the queue's remote directory about once a second and hands each mail it can load to a
 * bounded thread pool as a DeliverySMTPHandler. start runs init, which builds the MX connection
 * manager, the DeliveryState and the pool from configuration, and only then launches the scanning
 * thread. Every handler shares the same MailExchangerManager and DeliveryState. stop clears the
 * operation flag, waits for the pool and interrupts the scanning thread.
 */
package com.torrovel.naramail.remote;

import com.torrovel.naramail.pool.thread.ThreadPoolManager;
import com.torrovel.naramail.queue.Directory;
import com.torrovel.naramail.queue.MailInformation;
import com.torrovel.naramail.queue.MailQueue;
import com.torrovel.naramail.server.Daemon;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.configuration.Configuration;
import com.torrovel.util.configuration.ConfigurationException;

import java.io.IOException;
import java.util.logging.Logger;

public class DeliverySMTPDaemon implements Daemon{
    /**
     * Thread limit used when remote/thread has no max attribute.
     */
    private final int MAX_THREAD_COUNT = 12;

    private Configuration configuration;
    private Logger log;
    private boolean operation = false;
    private String name;
    private Thread server = null;
    private ThreadPoolManager pool;
    private Directory remoteDir;
    private String lockDirPath;
    private NaramailEnvironment environment;
    private MailQueue mailQueue;
    private MailExchangerManager mxManager;
    private DeliveryState deliveryState;
    private int maxThreadCount;

    public DeliverySMTPDaemon(Configuration configuration, Logger log, NaramailEnvironment environment,
                              MailQueue mailQueue) {
        this.configuration = configuration;
        this.log = log;
        this.environment = environment;
        this.mailQueue = mailQueue;
        setName("[DeliverySMTPDaemon]");
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }

    /**
     * Any ConfigurationException is logged and gives false, so start does not launch the scanning
     * thread.
     */
    public boolean init() {
        try{
            initDNSLookup();
            initDeliveryState();
            initPool();
            return true;
        }catch(ConfigurationException ce){
            log.info(getName()+"unable to initialize: "+ce);
            return false;
        }
    }

    /**
     * dns/domain and dns/timeout have no defaults here, while protocol defaults to TCP. The
     * remote/connect defaults mean up to 10 exchangers, each polled up to 40 times 200 ms apart,
     * which is about 8 seconds per exchanger.
     */
    private void initDNSLookup() throws ConfigurationException {
        String dnsName = configuration.getChild("dns").getChild("domain").getValue();
        int timeout = configuration.getChild("dns").getChild("timeout").getValueAsInteger();
        String protocol = configuration.getChild("dns").getChild("protocol").getValue("TCP");
        int connectMaxRetry = configuration.getChild("remote").getChild("connect").getAttributeAsInteger("mx", 10);
        int connectPerRetry = configuration.getChild("remote").getChild("connect").getAttributeAsInteger("per", 40);
        int connectDelay = configuration.getChild("remote").getChild("connect").getAttributeAsInteger("delay", 200);
        mxManager = new MailExchangerManager(dnsName, timeout, protocol, connectMaxRetry, connectPerRetry, connectDelay);
    }

    private void initDeliveryState() throws ConfigurationException{
        deliveryState = new DeliveryState(configuration);
    }

    private void initPool(){
        maxThreadCount = configuration.getChild("remote").getChild("thread").getAttributeAsInteger("max", MAX_THREAD_COUNT);
        pool = new ThreadPoolManager(maxThreadCount);
    }

    /**
     * The server==null check blocks a second start, and a failed init leaves server null so that
     * start can be called again.
     */
    public void start() {
        synchronized(this) {
            if(server == null) {
                if(!init()) return;
                setOperation(true);
                server = new Thread(this);
                server.start();
                getLog().warning(getName()+"start");
            }
        }
    }

    /**
     * The flag is cleared before the pool is drained so the run loop will not queue more work, and
     * the interrupt wakes the scanning thread from its sleep.
     */
    public void stop() {
        synchronized(this) {
            if(server != null) {
                setOperation(false);
                closePool();
                server.interrupt();
                server = null;
                getLog().warning(getName()+"stop");
            }
        }
    }

    public boolean isOperation(){
        return operation;
    }

    public void setOperation(boolean operation){
        this.operation = operation;
    }

    /**
     * For example, 3 busy threads with a limit of 12 give "3/12 thread running", and a daemon that
     * is not started gives "WAIT".
     */
    public String state(){
       StringBuffer buffer = new StringBuffer();
       if(server != null) {
           buffer.append(pool.getProcessCount());
           buffer.append("/");
           buffer.append(maxThreadCount);
           buffer.append(" thread running");
       } else {
           buffer.append("WAIT");
       }

       return buffer.toString();
    }

    /**
     * On a normal loop exit the pool is drained here, but an interrupt skips straight to the log
     * line, leaving the draining to stop.
     */
    public void run(){
        try{
            while(isOperation()){
                delivery();
                //다음 스캔 전까지 지연
                Thread.sleep(1000);
            }
            closePool();
        } catch(InterruptedException ie) {
            getLog().warning(getName()+"stop interrupted\n"+ExceUtil.print(ie));
        }
    }

    public Logger getLog(){
       return log;
    }

    private void delivery() throws InterruptedException{
        // File.list returns null when the path is not a readable directory, and that scan is then
        // skipped until the next pass.
        String[] list = mailQueue.getQueueDirectory().remote.list();
        if (list == null) {
            getLog().info("trouble opening directory: "+mailQueue.getQueueDirectory().remote.getPath());
            return;
        }
        for (int i = 0; i < list.length; i++) {
            try {
                // Waits in 10 ms steps until a pool thread is free, so no more than maxThreadCount
                // handlers are submitted at once.
                while(isMaxThreadRunning()) {
                    Thread.sleep(10);
                }

                MailInformation mi = new MailInformation();

                mi.setName(list[i]);
                mi.setPath(mailQueue.getQueueDirectory().remote.getPath());
                if(mi.load()){
                    //메일 정보가 성공적으로 읽혀졌을 경우 다시 스캔되지 않도록
                    //remoteLock 폴더로 이동시킨다.
                    mi.move(mailQueue.getQueueDirectory().remoteLock.getPath());
                    //로드가 성공하면 런, 실패하면 remote 폴더에 남으므로 다음 호출에 다시 시도한다.
                    pool.addRequest(new DeliverySMTPHandler(log, environment, mailQueue, mi,
                            deliveryState, mxManager));
                }
            } catch(IOException ioe) {
                // A failed load or move skips only this file, and the loop goes on to the next
                // one.
                getLog().fine(getName()+"unable to scan the remote\n"+ExceUtil.print(ioe));
            }
        }
    }

    /**
     * An interrupt while waiting is ignored, so stop still goes on to interrupt the scanning
     * thread.
     */
    private void closePool() {
        try {
            pool.waitForAll(true);
        } catch(InterruptedException ie) {
        }
    }

    /**
     * True once the pool's busy count has reached the configured limit.
     */
    private boolean isMaxThreadRunning(){
        if(maxThreadCount <= pool.getProcessCount()) return true;
        return false;
    }
}
