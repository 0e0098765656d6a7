/*
 * Holds user account data for the Unix driver, filled in through setters. comparePassword checks a
 * given password against the stored value through Crypt. getMail builds a UnixMail for this user,
 * calling init before load. Unlike RenewalUserBean, it has no quota, valid always returns
 * normally, and string fields start as null.
 */
package com.torrovel.naramail.driver.unix;

import com.torrovel.naramail.driver.Mail;
import com.torrovel.naramail.driver.UserBean;
import com.torrovel.naramail.jni.Crypt;

import java.io.IOException;

/**
 * 유닉스
 * 사용자 정보 보존 클래스
 * 
 */
public class UnixUserBean implements UserBean {
	
	/**
	 * Passed as the second argument to Crypt.verifyPassword, which compares the given password
	 * against it.
	 */
	private String password;
	private String home;
	
	private String domain;
	private String id;
	private String name;
	
	/**
	 * This class has no setter for forwardsave, so isForwardSave always returns false.
	 */
	private boolean reply = false;
	private boolean forward = false;
	private boolean forwardsave = false;
	private String replyData;
	private String[] forwardList;
	private String[] receiveAddress;

	/**
	 * Used by MailToMaildir.store to give delivered messages and created directories to this user.
	 */
	private int uid;
	private int gid;
	
	/**
	 * Each call builds and loads a new UnixMail, which reads the user's maildir at that moment.
	 */
	public Mail getMail() {
		UnixMail mail = new UnixMail();
		mail.init(this);
		mail.load();
		
		return mail;
	}
	
	public void setID(String id) {
		this.id = id;
	}
	
	public String getID() {
		return this.id;
	}
	
	public void setUID(int uid) {
		this.uid = uid;
	}
	
	public int getUID() {
		return this.uid;
	}
	
	public void setGID(int gid) {
		this.gid = gid;
	}
	
	public int getGID() {
		return this.gid;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public String getDomain() {
		return this.domain;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return this.password;
	}
	
	/**
	 * A null argument returns false without calling Crypt.
	 */
	public boolean comparePassword(String password) {
		if (password == null) {
			return false;
		}
		
		Crypt crypt = new Crypt();
		return crypt.verifyPassword(password, getPassword());
	}
	
	public void setHome(String home) {
		this.home = home;
	}

	public String getHome() {
		return this.home;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setReply(boolean reply) {
		this.reply = reply;
	}
	
	public boolean isReply() {
		return this.reply;
	}
	
	/**
	 * Stored exactly as given, without the line breaks and pre wrapping that RenewalUserBean adds.
	 */
	public void setReplyData(String replyData) {
		this.replyData = replyData;
	}
	
	public String getReplyData() {
		return this.replyData;
	}
	
	public void setForward(boolean forward) {
		this.forward = forward;
	}
	
	public boolean isForward() {
		return this.forward;
	}
	
	public void setForwardList(String[] forwardList) {
		this.forwardList = forwardList;
	}
	
	public String[] getForwardList() {
		return this.forwardList;
	}
	
	public boolean isForwardSave() {
		return this.forwardsave;
	}
	
	public void setReceiveAddress(String[] receiveAddress) {
		this.receiveAddress = receiveAddress;
	}
	
	public String[] getReceiveAddress() {
		return this.receiveAddress;
	}
	
	/**
	 * Always returns normally, since this bean tracks no disk quota.
	 */
	public void valid() throws IOException {
		return;
	}
	
	/**
	 * Fields not set print as null, e.g. a bean with only an id of a gives a:null:null:.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(id).append(':');
		buf.append(password).append(':');
		buf.append(home).append(':');
		
		return buf.toString();
	}	
	
}
