package com.torrovel.naramail.driver.beehive;

import com.torrovel.naramail.driver.Mail;
import com.torrovel.naramail.driver.UserBean;

import java.io.IOException;

/**
 * this class is beehive user bean
 */
public class BeehiveUserBean implements UserBean {

    /** unit id */
    private String id;
    /** password */
    private String password;
    /** home directory */
    private String home;
    /** domain */
    private String domain;
    /** user name */
    private String name;
    /** check reply send */
    private boolean reply;
    /** reply data */
    private String replyData;
    /** check forward send */
    private boolean forward;
    /** check forward save */
    private boolean forwardsave;
    /** forward list array */
    private String[] forwardList;
    /** receiving address */
    private String[] receiveAddress;
    /** user UID */
    private int uid;
    /** user GID */
    private int gid;

    /** constructor */
    public BeehiveUserBean() {
        // Forwarding starts off; UserToPasswd turns it on only when the forward file has at least
        // one line.
        reply = false;
        forward = false;
        forwardsave = false;
    }

    /** get mailbox of this user, loaded */
    public Mail getMail() {
        // Builds a new mailbox on every call, so each call rereads the maildir and starts with no
        // deletion marks.
        BeehiveMail mail = new BeehiveMail();
        mail.init(this);
        mail.load();
        return mail;
    }

    /** set user id */
    public void setID(String id) {
        this.id = id;
    }
    /** user id */
    public String getID() {
        return this.id;
    }

    /** set user uid */
    public void setUID(int uid) {
        this.uid = uid;
    }
    /** user uid */
    public int getUID() {
        // uid and gid are used to chown the maildir and delivered mails on UNIX.
        return this.uid;
    }
    /** set user gid */
    public void setGID(int gid) {
        this.gid = gid;
    }
    /** user gid */
    public int getGID() {
        return this.gid;
    }

    /** user domain */
    public void setDomain(String domain) {
        // Taken from the third field of the passwd line.
        this.domain = domain;
    }
    /** user domain */
    public String getDomain() {
        return this.domain;
    }


    /** set user password */
    public void setPassword(String password) {
        this.password = password;
    }
    /** user password */
    public String getPassword() {
        return this.password;
    }

    public boolean comparePassword(String pass) {
        if (pass == null) return false;
        // Exact, case-sensitive match against the stored password; a null argument never matches.
        return this.password.equals(pass);
    }

    /** set user home */
    public void setHome(String home) {
        this.home = home;
    }
    /** user home */
    public String getHome() {
        // The maildir and the forward file sit directly under this directory.
        return this.home;
    }

    /** set user Name */
    public void setName(String name) {
        this.name = name;
    }
    /** user Name */
    public String getName() {
        return this.name;
    }

    /** set auto reply */
    public void setReply(boolean reply) {
        this.reply = reply;
    }
    /** auto reply */
    public boolean isReply() {
        return this.reply;
    }

    /** set reply data */
    public void setReplyData(String data) {
        this.replyData = data;
    }
    /** reply data */
    public String getReplyData() {
        return this.replyData;
    }

    /** set auto forward */
    public void setForward(boolean forward) {
        this.forward = forward;
    }
    /** auto forward */
    public boolean isForward() {
        return this.forward;
    }

    /** set forward list */
    public void setForwardList(String[] forwardList) {
        // The array is stored as given, not copied, so later changes to it show through
        // getForwardList.
        this.forwardList = forwardList;
    }
    /** forward list */
    public String[] getForwardList() {
        return this.forwardList;
    }

    /** remain mail at server */
    public boolean isForwardSave() {
        return this.forwardsave;
    }

    /** set reieiveing address */
    public void setReceiveAddress(String[] receiveAddress) {
        this.receiveAddress = receiveAddress;
    }
    /** get reieive address */
    public String[] getReceiveAddress() {
        return this.receiveAddress;
    }

    /** check valid user */
    public void valid()
        throws IOException
    {
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(id).append(':');
        buf.append(password).append(':');
        buf.append(home).append(':');
        return buf.toString();
    }
}
