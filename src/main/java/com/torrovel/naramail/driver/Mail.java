package com.torrovel.naramail.driver;

import com.torrovel.naramail.queue.MailMessage;

import java.io.IOException;

/**
 * Mailbox of one user. Call init and then load before the rest; seq is a 0-based index into
 * list().
 */
public interface Mail {

    /** init  user bean */
    void init(UserBean userbean);
    /** load Mail List */
    void load() throws IOException;
    /** Mail List size */
    long size();
    /** Mail List count */
    int count();
    /** get Mail array list */
    MailBean[] list();
    /** get Mail bean */
    MailBean get(int seq) throws ArrayIndexOutOfBoundsException;
    /** store mail  */
    void store(MailMessage mail) throws IOException;
    /** remove deleted marked mail */
    void remove() throws IOException;
    /** delete deleted mark */
    void setDeleted(int seq, boolean deleted);

}
