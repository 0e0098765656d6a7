/*
 * Holds one mail user's account data, auto-reply and forwarding settings, and disk quota, all
 * filled in through setters; UserToDB.makeBean fills it from a USERS row. getMail hands this bean
 * and the same Properties to a new RenewalMail, calling init before load. valid compares the quota
 * in maxVolume with the measured userVolume, so both must be set before valid is called.
 */
package com.torrovel.naramail.driver.renewal;

import com.torrovel.naramail.driver.Mail;
import com.torrovel.naramail.driver.UserBean;

import java.io.IOException;
import java.util.Properties;

/**
 * 신형메일모듈
 * 사용자 정보 보존 클래스
 * 
 */
public class RenewalUserBean implements UserBean {

  /**
   * Configuration handed unchanged to each RenewalMail that getMail creates.
   */
  private Properties info;
  
  private String password;
  private String home;
  
  private String domain;
  private String id;
  private String name;
  
  private boolean reply = false;
  private boolean forward = false;
  private boolean forwardsave = false;
  private String replyData;
  private String[] forwardList;
  private String[] receiveAddress;

  /**
   * When UserToDB fills them, both values are in bytes: the quota column is multiplied by
   * 1024*1024, and usage is a directory size.
   */
  private long maxVolume;
  private long userVolume;
  
  private int uid;
  private int gid;
  
  /**
   * Strings start empty rather than null, so getters and toString give "" for fields never set.
   * The arrays stay null until set, and uid and gid stay 0.
   */
  public RenewalUserBean(Properties info) {
    this.info = info;
    
    this.password = "";
    this.home = "";
    
    this.domain = "";
    this.id = "";
    this.name = "";
    
    this.reply = false;
    this.forward = false;
    this.forwardsave = false;
    this.replyData = "";
    this.forwardList = null;
    this.receiveAddress = null;
    this.maxVolume = 0;
    this.userVolume = 0;
  }
  
  /**
   * Each call builds and loads a new RenewalMail from the current field values, so later setter
   * changes show up on the next call.
   */
  public Mail getMail() {
    RenewalMail mail = new RenewalMail(info);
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
   * Compares as a plain string equality with the stored value. A null argument gives false before
   * any comparison.
   */
  public boolean comparePassword(String password) {
    if (password == null) {
      return false;
    }
    
    return getPassword().equals(password);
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
   * The text is always wrapped: two CRLF pairs, then the text inside pre tags. For example, away
   * becomes CRLF CRLF <pre>away</pre>, and null becomes an empty pre element.
   */
  public void setReplyData(String replyData) {
    StringBuffer buf = new StringBuffer();
    buf.append("\r\n\r\n");
    buf.append(new StringBuffer("<pre>").append(replyData == null ? "" : replyData).append("</pre>").toString());

    this.replyData = buf.toString();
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
  
  /**
   * The array is kept by reference, so later changes to the caller's array are seen through
   * getForwardList.
   */
  public void setForwardList(String[] forwardList) {
    this.forwardList = forwardList;
  }
  
  public String[] getForwardList() {
    return this.forwardList;
  }
  
  public void setForwardSave(boolean forwardsave) {
    this.forwardsave = forwardsave;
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
  
  public void setMaxVolume(long maxVolume) {
    this.maxVolume = maxVolume;
  }
  
  public long getMaxVolume() {
    return this.maxVolume;
  }
  
  public void setUserVolume(long userVolume) {
    this.userVolume = userVolume;
  }
  
  public long getUserVolume() {
    return this.userVolume;
  }
  
  /**
   * Reaching the limit counts as exceeding it. With a 10 MB quota (10485760 bytes) and usage of
   * exactly 10485760, this throws. With the default maxVolume of 0, it throws for any usage.
   */
  public void valid() throws IOException {
    if(this.maxVolume <= this.userVolume) {
      throw new IOException("exceed the mail disk volume limit");
    }
  }
  
  /**
   * Joins id, password and home, each followed by a colon. For example, id a, password p and home
   * /h give a:p:/h:.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(id).append(':');
    buf.append(password).append(':');
    buf.append(home).append(':');
    
    return buf.toString();
  } 
  
}
