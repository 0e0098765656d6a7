package com.torrovel.naramail.queue;

import com.torrovel.naramail.server.Daemon;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.configuration.Configuration;

import java.io.File;
import java.util.logging.Logger;

/**
 * Polls the queue's pid directory on its own thread and moves each file found there into the mail
 * queue, pausing one second between passes.
 */
public class InsertDaemon implements Daemon{

	private Logger log;
	private Configuration configuration;
	private Thread server = null;
	// State of the Server Thread
	private boolean operation = false;

	//daemon name
	private String name;
	
	private MailQueue mailQueue;
	
	private NaramailEnvironment environment;
	
	/**
	 * constructor. saves parameters to instance variables
	 * @param configuration		naramail configuration
	 * @param log		logging util
	 * @param environment	naramail environment
	 * @param mailQueue	queue the messages are inserted into
	 */
	public InsertDaemon(Configuration configuration, Logger log, NaramailEnvironment environment, MailQueue mailQueue){
		this.configuration = configuration;
		this.log = log;
		this.environment = environment;
		this.mailQueue = mailQueue;
		setName("[InsertDaemon]");
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * no extra job needed
	 * @return		indicate success or failure
	 */
	public boolean init(){
		return true;
	}
	
	/**
	 * start inserting message
	 */
	public void start(){
		// Synchronized and guarded by the null check, so start only ever creates one thread;
		// calling it while running does nothing.
		synchronized(this){
			if( server == null){
				if(!init()){
					return;
				}

				setOperation(true);
				server = new Thread(this);
				server.start();
				getLog().warning(getName()+"start");
			}
		}
	}

	/**
	 * stop inserting message
	 */
	public void stop(){
		synchronized(this){
			if( server != null){
			    setOperation(false);
			    // Interrupting wakes the thread from its sleep, so run ends at once through
			    // InterruptedException instead of after up to one more second.
			    server.interrupt();
			    server=null;
			    getLog().warning(getName()+"stop");
			}
		}
	}

	public boolean isOperation() {
		return operation;
	}

	public void setOperation(boolean operation) {
		this.operation = operation;
	}

	/**
	 * exposes the operation state
	 */
	public String state(){
		StringBuffer buffer = new StringBuffer();
		
		if(server == null){
			buffer.append("WAIT");
		}else{
			buffer.append("1 thread running");			
		}
		
		return buffer.toString();
	}
	
	public void run(){
		try{
		    // The flag is checked once per pass, so a pass already under way finishes before the
		    // loop stops.
		    while(isOperation()){
		    	insert();
		    	Thread.sleep(1000);
		    }
		}catch (InterruptedException ie){
		    getLog().warning(getName()+"stop interrupted\n"+ExceUtil.print(ie));
		}
	}
	
	public Logger getLog(){
		return log;
	}
	
	/**
	 * inserts every file found in the pid directory of the queue into the mail queue
	 */
	public void insert() throws InterruptedException {
        // list() returns null when the directory is missing or can't be read; the pass is skipped
        // and tried again one second later.
        String[] list = mailQueue.getQueueDirectory().pid.list();
        if (list == null) {
            getLog().info(getName()+"trouble opening directory: "+mailQueue.getQueueDirectory().pid.getPath());
            return;
        }

        for (int i = 0; i < list.length; i++) {
        	try{
        		mailQueue.tempToMailQueue(mailQueue.getQueueDirectory().pid.getPath()+File.separator+list[i]);
        	}catch(QueueException qe){
        		getLog().info(getName()+"unable to insert the mqueue: "+ ExceUtil.print(qe) );
        	}

        }
        
	}
	
}
