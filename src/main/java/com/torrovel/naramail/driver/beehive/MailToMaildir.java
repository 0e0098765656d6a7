/*
 * Lists and stores each user's mail as files under home/maildir/new and home/maildir/cur. list
 * builds one bean per file, from new first and then cur. remove deletes the files whose beans are
 * marked deleted. store moves a received message file into new, creating the folders and, on UNIX,
 * giving them to the user's uid and gid.
 */
package com.torrovel.naramail.driver.beehive;

import com.torrovel.naramail.bin.OS;
import com.torrovel.naramail.driver.UserBean;
import com.torrovel.naramail.jni.Chown;
import com.torrovel.naramail.server.NaramailEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * this class is implemented deliver mail location
 */
public class MailToMaildir {

    private static final String MAILDIR = "maildir";
    private static final String NEW = "new";
    private static final String CUR = "cur";

    /** mail list */
    public static BeehiveMailBean[] list(UserBean userbean) {
        Vector list = new Vector();

        // Beans are numbered by their position in the shared Vector, so 2 files in new and 3 in
        // cur get numbers 0 and 1, then 2 to 4.
        getMailboxList(new StringBuffer(
                                        String.valueOf(userbean.getHome())).append(File.separator).append(MAILDIR).append(File.separator).append(NEW).toString(), list);
        getMailboxList(new StringBuffer(
                                        String.valueOf(userbean.getHome())).append(File.separator).append(MAILDIR).append(File.separator).append(CUR).toString(), list);

        // When there are no files at all this returns null rather than an empty array;
        // BeehiveMail.load turns that into an empty list.
        if (list.size() == 0) return null;

        BeehiveMailBean[] mlist = new BeehiveMailBean[list.size()];
        for (int i = 0; i < list.size(); i++) {
            mlist[i] = (BeehiveMailBean)list.get(i);
        }
        return mlist;
    }

    /** remove deleted marked mail */
    public static void remove(BeehiveMailBean[] list)
        throws IOException
    {
        int count = 0;
        // Every marked file is tried before this fails, and the exception carries only how many
        // deletes failed, e.g. "2 mail".
        for (int i = 0; i < list.length; i++) {
            // 삭제 표시가 되어 있는 것만 삭감
            if (list[i].isDeleted()) {
                File mfile = new File(list[i].getPath());
                if (!mfile.delete()) {
                    count++;
                }
            }
        }
        if (count != 0) {
            throw new IOException(new StringBuffer(String.valueOf(count)).append(" mail").toString());
        }
    }

    /** store mail  */
    public static void store(UserBean userbean, BeehiveMailBean mailbean)
        throws IOException
    {
        String mailbox = new StringBuffer(
                                          String.valueOf(userbean.getHome())).append(File.separator).append(MAILDIR).append(File.separator).append(NEW).toString();
        File mailboxFolder = new File(mailbox);
        if (!mailboxFolder.exists()) {
            // a missing maildir is made first, and given to the user too
            if (mailboxFolder.getParentFile().mkdir() && NaramailEnvironment.getOS() == OS.UNIX) {
                Chown chown = new Chown();
                chown.chown(mailboxFolder.getParent(), userbean.getUID(), userbean.getGID());
            }
            // A false mkdir is accepted if the folder is a directory by then, e.g. one created by
            // another delivery in the meantime.
            if (!mailboxFolder.mkdir() && !mailboxFolder.isDirectory()) throw new IOException("can't mkdir : " + mailbox);
            if (NaramailEnvironment.getOS() == OS.UNIX) {
                Chown chown = new Chown();
                chown.chown(mailbox, userbean.getUID(), userbean.getGID());
            }
        }

        mailbox = new StringBuffer(mailbox).append(File.separator).append(mailbean.getName()).toString();
        // rename for move mail
        File mfile = new File(mailbean.getPath());
        File newfile = new File(mailbox);
        // The message is moved by rename, not copied. renameTo returns false instead of throwing,
        // e.g. across file systems, so the failure is turned into an IOException here.
        boolean success = mfile.renameTo(newfile);
        if (!success) throw new IOException(new StringBuffer("unable to move ").append(mailbean.getName()).toString());
        if (NaramailEnvironment.getOS() == OS.UNIX) {
            Chown chown = new Chown();
            chown.chown(mailbox, userbean.getUID(), userbean.getGID());
        }
    }

    private static void getMailboxList(String path, Vector list) {
        File dir = new File(path);
        if (!dir.exists()) return;
        // listFiles returns null when the path is not a readable directory. Every entry,
        // subdirectories included, becomes a bean sized by File.length.
        File[] flist = dir.listFiles();
        if (flist == null) return; // unable access to path
        for (int i = 0; i < flist.length; i++) {
            BeehiveMailBean mailbean = new BeehiveMailBean();
            mailbean.setName(flist[i].getName());
            mailbean.setNo(list.size());
            mailbean.setSize(flist[i].length());
            mailbean.setPath(flist[i].getPath());
            list.addElement(mailbean);
        }
    }
}
