/*
 * Runnable task that moves one named temporary file into the mail queue through
 * MailQueue.tempToMailQueue; a QueueException is logged with the file name instead of being
 * thrown, so the thread ends quietly.
 */
package com.torrovel.naramail.queue;

import com.torrovel.util.ExceUtil;

import java.util.logging.Logger;

public class InsertHandler implements Runnable{

	private Logger log;
	
	private String filename;
	
	private MailQueue mailQueue;

	public InsertHandler(Logger log, MailQueue mailQueue, String filename){
		this.log = log;
		this.mailQueue = mailQueue;
		this.filename = filename;
	}
	
	public void run(){
		try{
			runInsertHandler();
		}catch(QueueException qe){
			getLog().info("unable to insert\n"+filename+"\n"+ExceUtil.print(qe));
		}
	}
	
	private void runInsertHandler() throws QueueException{
		mailQueue.tempToMailQueue(filename);
		
	}
	
	public Logger getLog(){
		return log;
	}
	
}
