package com.torrovel.naramail.driver.beehive;

import com.torrovel.naramail.driver.Mail;
import com.torrovel.naramail.driver.MailBean;
import com.torrovel.naramail.driver.UserBean;
import com.torrovel.naramail.queue.MailMessage;

import java.io.IOException;

/**
 * this class is beehive mail system
 */
public class BeehiveMail implements Mail {

    /** user bean */
    private UserBean userbean;

    /** mailbean array list */
    private BeehiveMailBean[] list;

    /** current Mail file size */
    private long size = 0;

    /** mail count */
    private int count = 0;

    /** default constructor */
    public BeehiveMail() {
    }


    /** init  user bean */
    public void init(UserBean userbean) {
        this.userbean = userbean;
    }


    /** load Mail List */
    public void load() {
        // A maildir with no messages yields null, which becomes an empty array, so list is never
        // null after load.
        list = MailToMaildir.list(userbean);
        if (list != null) {
            count = list.length;
            size = 0;
            for (int i = 0; i < count; i++) {
                size += list[i].size();
            }
        }
        else {
            list = new BeehiveMailBean[0];
            size = 0;
            count = 0;
        }
    }

    /** Mail List size */
    public long size() {
        return size;
    }

    /** Mail List count */
    public int count() {
        return count;
    }

    /** get Mail bean */
    public MailBean get(int seq) throws ArrayIndexOutOfBoundsException {
        // seq is 0-based, and load must have run first.
        if (seq < 0 || seq >= list.length) throw new ArrayIndexOutOfBoundsException(seq);
        return list[seq];
    }

    /** get Mail array list */
    public MailBean[] list() {
        return list;
    }

    /** delete deleted mark */
    public void setDeleted(int seq, boolean deleted) {
        // Marking an already marked mail, or unmarking an unmarked one, is ignored so the totals
        // are not adjusted twice.
        if (seq < 0 || seq >= list.length || list[seq].isDeleted() == deleted) return;
        list[seq].setDeleted(deleted);
        // size and count cover only undeleted mails. Example: three mails of 100, 200 and 300
        // bytes total 600; marking seq 1 leaves 400 and a count of 2.
        size += deleted ? -list[seq].size() : list[seq].size();
        count += deleted ? -1 : 1;
    }

    /** remove deleted marked mail */
    public void remove()
        throws IOException
    {
        // Deletes the marked files but keeps the in-memory list; call load again to refresh.
        MailToMaildir.remove(list);
    }

    /** store mail  */
    public void store(MailMessage mailmsg)
        throws IOException
    {
        BeehiveMailBean mailbean = new BeehiveMailBean();
        mailbean.setName(mailmsg.getName());
        mailbean.setPath(mailmsg.getPath());

        MailToMaildir.store(userbean, mailbean);
    }
}
