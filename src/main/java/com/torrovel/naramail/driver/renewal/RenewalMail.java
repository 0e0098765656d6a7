/*
 * Holds one user's mailbox in memory as an array of beans loaded through MailToMaildir, with
 * running totals of size and count. init must supply the user before load, remove or store, since
 * all three pass that user on. load must run before get, list or setDeleted touch the array.
 * setDeleted only marks beans and adjusts the totals; remove then hands the whole array to
 * MailToMaildir, which acts on the marks.
 */
package com.torrovel.naramail.driver.renewal;

import com.torrovel.naramail.driver.Mail;
import com.torrovel.naramail.driver.MailBean;
import com.torrovel.naramail.driver.UserBean;
import com.torrovel.naramail.queue.MailMessage;

import java.io.IOException;
import java.util.Properties;

public class RenewalMail implements Mail {

    /**
     * System properties
     */
    private Properties info;

    /**
     * User Bean Object
     */
    private UserBean userbean;

	/**
	 * Null until load runs; afterwards never null, though it may be empty.
	 */
	private RenewalMailBean[] list;

    private long size;

    private int count;

    public RenewalMail(Properties info){
        this.info = info;
        size = 0;
        count = 0;
    }

    public void init(UserBean userbean){
        this.userbean = userbean;
    }

    /**
     * size and count are taken afresh on each load.
     */
    public void load(){
	    list = MailToMaildir.list(info, userbean);

        // Size is the sum of the beans' sizes, e.g. mails of 100 and 250 bytes give 350, with a
        // count of 2.
        if(list != null){
            count = list.length;
            size = 0;
            for(int i = 0; i < count; i++)
                size += list[i].size();
        }
        else {
            list = new RenewalMailBean[0];
            size = 0;
            count = 0;
        }
    }

    public long size(){
        return size;
    } 

    public int count(){
        return count;
    } 

    public MailBean get(int number)
        throws ArrayIndexOutOfBoundsException {

        // The index is the array position, which matches the number assigned during listing.
        if(number >= 0 && number < list.length)
            return list[number];
        else
            throw new ArrayIndexOutOfBoundsException(number);
    }

    public MailBean[] list() {
        return list;
    }

    /**
     * Size and count change only when the mark does: lowered when it is set, raised when it is
     * taken off.
     */
    public void setDeleted(int number, boolean deleted){
        if(number >= 0 && number < list.length && list[number].isDeleted() != deleted){
            list[number].setDeleted(deleted);
            // Example: deleting a 250-byte mail from a 350-byte, 2-mail total leaves 100 and 1;
            // undeleting it restores both.
            size = size + (deleted ? -list[number].size() : list[number].size());
            count = count + (deleted ? -1 : 1);
        }
    }

    public void remove() throws IOException {
        MailToMaildir.remove(info, userbean, list);
    }

    public void store(MailMessage mailmsg) throws IOException {
        // Only name and path are set, as MailToMaildir.store reads just these; the stored mail
        // does not appear in list until load runs again.
        RenewalMailBean mailbean = new RenewalMailBean();
        mailbean.setName(mailmsg.getName());
        mailbean.setPath(mailmsg.getPath());
        MailToMaildir.store(userbean, mailbean);
    }

}
