package com.torrovel.naramail.queue;

import com.torrovel.naramail.server.Daemon;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.configuration.Configuration;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * intd 디렉토리를 주기적으로 검사하여 메일을 분배하는 데몬.
 */
public class SendDaemon implements Daemon
{
    /** Daemon Temp Configuration.*/
    private Configuration configuration;

    /** logger object \.*/
    private Logger log;

    /** 작업중인지 아닌지 판단하는 속성 \.*/
    private boolean operation = false;

    /** 이름. */
    private String name;

    /** thread. */
    private Thread server;

    /** time stamp. */
    private long ctime;

    /** QueueScan. */
    private QueueScan queueScan;

    /** MailQueue. */
    private MailQueue mailQueue;

    /** Environment.*/
    private NaramailEnvironment environment;

    /** current mail queue */
    private String currentQueueName;

    /** the time each intd stage was last scanned */
    private long[] scanTime;


    /**
     * Constructor.
     * @param    config         config
     */
    public SendDaemon(Configuration config, Logger log, NaramailEnvironment environment, MailQueue mailQueue)
    {
        this.configuration = config;
        this.log = log;
        this.environment = environment;
        this.mailQueue = mailQueue;
        setName("[SendDaemon]");
    }

    /**
     * set the name.
     * @param   name    name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * return the name.
     * @return  name
     */
    public String getName()
    {  
        return name;
    }

    /** 초기화 \.*/
    public boolean init()
    {
        queueScan = new QueueScan(getLog(), environment, mailQueue);
        // The periods are measured from the start.
        scanTime = new long[mailQueue.getQueueDirectory().intd.getSubDirectoryCount()];
        Arrays.fill(scanTime, System.currentTimeMillis());
        return true;
    }

    /** 시작 \.*/
    public void start()
    {
        if (server == null) {
            if (init() == false) {
                return ;
            }
            // The operation flag is set before the thread starts, so the run loop sees it as true.
            setOperation(true);
            server = new Thread(this);
            server.start();
            getLog().warning(getName() + "start");
        }
    }

    /** 중지 \.*/
    public void stop()
    {
        if (server != null) {
            // Clearing the flag ends the loop normally, and the interrupt wakes a thread that is
            // sleeping.
            setOperation(false);
            server.interrupt();
            server = null;
            getLog().warning(getName() + "stop");
        }
    }

    /** 데몬의 상태 \.*/
    public boolean isOperation()
    {
        return operation;
    }

    private void setOperation(boolean operation)
    {
        this.operation = operation;
    }

    /** 쓰레드의 상태 \.*/
    public String state()
    {
        StringBuffer buffer = new StringBuffer();
        if (server != null) {
            buffer.append("[").append(currentQueueName + "] 1 thread running");
        } else {
            buffer.append("WAIT");
        }
        return buffer.toString();
    }

    /** thread running. */
    public void run()
    {
        try {
            while (isOperation()) {
                schedule();
                // The loop rests one second between schedules, so a period shorter than 1000 ms
                // cannot scan more often than that.
                Thread.sleep(1000);
            }
        } catch (InterruptedException ie) {
            getLog().warning(getName() + "stop interrupted\n" + ExceUtil.print(ie));
        }
    }

    /** return Logger.*/
    public Logger getLog()
    {
        return log;
    }

    /** intd디렉토리안의 디렉토리를 시간에 맞게,
     *  스케줄링 작업.
     */
    public void schedule()
    {
        Directory intdSubDir = null;
        // All subdirectories in one pass are compared against the same instant.
        setCurrentTime();
        
        //intd 디렉토리의 subdir0은 일단 무조건 검사한다.
        queueScan.distribute(mailQueue.getQueueDirectory().intd.getSubDirectory(0));
        //intd 디렉토리의 subdir1부터 검사.
        for (int i=1;i<mailQueue.getQueueDirectory().intd.getSubDirectoryCount();i++)
        {
            intdSubDir = mailQueue.getQueueDirectory().intd.getSubDirectory(i);
            if (isScanningTime(i, intdSubDir.getPeriod()))
            {
                queueScan.distribute(intdSubDir);
                scanTime[i] = getCurrentTime();
                // Only stages that were actually scanned are recorded for state().
                currentQueueName = intdSubDir.getName();
            }
        }
    }

    /** 현재 시간 설정.*/
    private void setCurrentTime()
    {
        ctime = System.currentTimeMillis();
    }

    /** 현재 시간 return,*/
    private long getCurrentTime()
    {
        return ctime;
    }

    /** 마지막 검사 후 period 가 지났는지 판단한다.*/
    private boolean isScanningTime(int index, int periods)
    {
        // Periods are in milliseconds and measured against the time of the last scan, which a
        // message moved into the directory does not change, as it does the directory mtime.
        return (getCurrentTime() - scanTime[index] >= periods);
    }
}
