package com.torrovel.naramail.driver;

import java.io.IOException;

/**
 * supports user info
 */
public interface UserBean {

    /**
     * Returns a mailbox bound to this user. The beehive implementation returns it already loaded,
     * reading the maildir at call time.
     */
    Mail getMail();

    /** get user id */
    String getID();

    /** user domain */
    String getDomain();

    /** compare password */
    boolean comparePassword(String password);

    /** user uid */
    int getUID();
    /** user gid */
    int getGID();
    /** user password */
    String getPassword();
    /** user home */
    String getHome();
    /** user Name */
    String getName();
    /** set auto reply */
    boolean isReply();
    /** reply data */
    String getReplyData();
    /** auto forward */
    boolean isForward();
    /** forward list */
    String[] getForwardList();
    /** remain mail at server */
    boolean isForwardSave();
    /** get reieive address */
    String[] getReceiveAddress();

    /** valid */
    void valid() throws IOException;
}
