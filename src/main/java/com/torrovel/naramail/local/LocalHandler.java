/*
 * Delivers one queued mail to a local user, run on a pool thread. It looks up the user, taking the
 * full recipient address on multi-domain setups and otherwise the part before '@'. Mail for an
 * unknown user is bounced. Otherwise it may send an auto-reply, then forwards the message, stores
 * it in the user's mailbox, or both. Each outcome writes an analysis log line with its own status
 * code and the message length, then passes the mail information to the queue's success, clean or
 * bounce step.
 */
package com.torrovel.naramail.local;

import com.torrovel.naramail.driver.UserBean;
import com.torrovel.naramail.mailet.MailAddress;
import com.torrovel.naramail.queue.MailInformation;
import com.torrovel.naramail.queue.MailMessage;
import com.torrovel.naramail.queue.MailQueue;
import com.torrovel.naramail.queue.QueueException;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.ParseException;

import java.io.IOException;
import java.util.logging.Logger;

public class LocalHandler implements Runnable {
	private Logger log;
	private NaramailEnvironment environment;
	private MailQueue mailQueue;
	private MailInformation mi;
	/**
	 * Stays null until the user is found, so errors raised earlier log a length of "0".
	 */
	private MailMessage message;
	private String name;
	
	public LocalHandler(Logger log, NaramailEnvironment environment, MailQueue mailQueue, MailInformation mi) {
		this.log = log;
		this.environment = environment;
		this.mailQueue = mailQueue;
		this.mi = mi;
		setName(new StringBuffer("[").append(mi.getFrom()).append(" to ").append(mi.getTo()).append("]").toString());
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void run() {
		try {
			store();
		} catch (QueueException qe) {
			// message is null when the queue failure happened before the message was opened.
			if (message != null) {
				environment.getAnalysisLog().writeLog(mi.getFrom(), mi.getTo(), String.valueOf(message.length()), "3101");
			} else {
				environment.getAnalysisLog().writeLog(mi.getFrom(), mi.getTo(), "0", "3101");
			}
			getLog().info(getName() + "trouble queue operation: " + ExceUtil.print(qe));
		}
	}
	
	private void store() throws QueueException {
		try {
			String userName = null;
			if (environment.getDomainList().isMultiDomain()) {
				userName = mi.getTo(); 
			} else {	
				MailAddress mail = new MailAddress(mi.getTo());
				userName = mail.getUser();
			}
			UserBean user = environment.getUser().get(userName);
			
			if (user == null) {
				mi.setErrMessage(new StringBuffer("not found user: ").append(userName).toString());
				mailQueue.bounceMessage(mi);
				getLog().finer(getName() + "not found user: " + userName);
				return;
			} else {
				user.valid();
			}
			
			// Mail of kind "auto-reply" never triggers a reply, so two auto-responders do not
			// answer each other.
			if (user.isReply() && !mi.getKind().equals("auto-reply")) {
				replyMail(user);
			}
			
			message = new MailMessage(mailQueue.getQueueDirectory().mess.getPath(), mi.getName());
			// Storing moves the message file away, so its length is taken first.
			String length = String.valueOf(message.length());
			
			// Forwarding replaces local storage unless forward-save is set or the mail is not
			// forwarded.
			if (user.isForward() && user.getForwardList() != null) {
				// If forwarding succeeds and forward-save is off, nothing is stored; if forwarding
				// fails, or forward-save is on, the mail is stored locally.
				if (!forwardMail(user) || user.isForwardSave()) storeMail(user);
			} else {
				storeMail(user);
			}
			
			environment.getAnalysisLog().writeLog(mi.getFrom(), mi.getTo(), length, "3000");
			// Reached only when forwarding or storing finished without an IOException.
			mailQueue.successMessage(mi);
		} catch (ParseException pe) {
			mi.setErrMessage(new StringBuffer("invalid address: ").append(getName()).toString());
			if (message != null) {
				environment.getAnalysisLog().writeLog(mi.getFrom(), mi.getTo(), String.valueOf(message.length()), "3102");
			} else {
				environment.getAnalysisLog().writeLog(mi.getFrom(), mi.getTo(), "0", "3102");
			}
			getLog().finer(getName() + "invalid address: " + pe);
			// A bad address is cleaned from the queue rather than bounced.
			mailQueue.cleanMessage(mi);
		} catch (IOException ioe) {
			mi.setErrMessage(new StringBuffer("unable to store: ").append(ioe).toString());
			if (message != null) {
				environment.getAnalysisLog().writeLog(mi.getFrom(), mi.getTo(), String.valueOf(message.length()), "3103");
			} else {
				environment.getAnalysisLog().writeLog(mi.getFrom(), mi.getTo(), "0", "3103");
			}
			getLog().finer(getName() + "unable to store: " + ioe);
			// A storage failure bounces the mail, carrying the IOException text as its error
			// message.
			mailQueue.bounceMessage(mi);
		}
	}
	
	private void replyMail(UserBean user) {
		try {
			this.mailQueue.replyMessage(mi, user.getReplyData());
			getLog().finer(getName() + "auto reply");
		} catch (QueueException qe) {
			getLog().info(getName() + "unable to auto reply: " + qe);
		}
	}
	
	/**
	 * Forward failures are logged and return false, as does mail that is not forwarded (a warning
	 * or reply), so the caller stores the mail instead.
	 */
	private boolean forwardMail(UserBean user) {
		try {
			String[] fs = user.getForwardList();
			if (fs == null) {
				getLog().finer(getName() + "forward list is null");
				return false;
			}
			boolean forwarded = mailQueue.forwardMessage(mi, fs);
			// Logs the number of forward targets whatever the forward result.
			getLog().finer(getName() + "forward " + fs.length);
			return forwarded;
		} catch (QueueException qe) {
			getLog().info(getName() + "unable to forward: " + qe);
			return false;
		}
	}
	
	/**
	 * An IOException from the mailbox propagates to store, which bounces the mail.
	 */
	public void storeMail(UserBean user) throws IOException {
		user.getMail().store(message);
		getLog().finer(getName() + "store success");
	}
	
	public Logger getLog() {
		return log;
	}
	
}
