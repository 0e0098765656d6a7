/*
 * Treats home/maildir as a mailbox whose messages are files in its new and cur subdirectories.
 * list reads new first, then cur, into one sequence; remove deletes the files flagged as deleted.
 * store moves a delivered file into new, creating maildir and new when missing and giving them to
 * the user's uid and gid through Chown. All methods are static and keep no state between calls.
 */
package com.torrovel.naramail.driver.unix;

import com.torrovel.naramail.driver.UserBean;
import com.torrovel.naramail.jni.Chown;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class MailToMaildir {
    private static final String MAILDIR = "maildir";
    private static final String NEW = "new";
    private static final String CUR = "cur";
    
    /**
     * 사용자의 메일구조를 읽어서 메일 빈으로 전환
     * @param userbean 사용자빈
     * @return 메일빈
     */
    public static UnixMailBean[] list(UserBean userbean) {
        Vector<Object> list = new Vector<Object>();
        
        // new is read before cur, so new messages get the lower numbers.
        getMailboxList((new StringBuffer(String.valueOf(userbean.getHome()))).append(File.separator).append(MAILDIR).append(File.separator).append(NEW).toString(), list);
        getMailboxList((new StringBuffer(String.valueOf(userbean.getHome()))).append(File.separator).append(MAILDIR).append(File.separator).append(CUR).toString(), list);
        
        // Returns null, not an empty array, when both directories are missing, unreadable or
        // empty.
        if (list.size()==0)
            return null;
        
        UnixMailBean[] mlist = new UnixMailBean[list.size()];
        
        for(int i=0; i<list.size(); i++) {
            mlist[i] = (UnixMailBean)list.get(i);
        }
        
        return mlist;
    }
    
    /**
     * 메일빈에서 삭제가 체크된것을 파일로 삭제
     * @param list 메일빈 목록
     * @throws IOException
     */
    public static void remove(UnixMailBean[] list) throws IOException {
        File mfile;
        int count = 0;
        
        // Every flagged entry is tried even after a failure. The IOException reports the count of
        // files that could not be deleted; unflagged entries are untouched.
        for(int i=0; i<list.length; i++) {
            if (list[i].isDeleted()) {
                mfile = new File(list[i].getPath());
                
                if (mfile.delete() == false)
                    count++;
            }
        }
        
        if(count!=0)
            throw new IOException((new StringBuffer(String.valueOf(count))).append(" mail").toString());
    }
    
    /**
     * 메일빈에서 새메일입력
     * @param userbean 사용자빈
     * @param  mailbean 메일빈
     * @throws IOException
     */
    public static void store(UserBean userbean, UnixMailBean mailbean) throws IOException {
        Chown chown = new Chown();
        
        // Delivery always targets maildir/new, never cur.
        String mailbox = (new StringBuffer(String.valueOf(userbean.getHome()))).append(File.separator).append(MAILDIR).append(File.separator).append(NEW).toString();
        
        File mailboxFolder = new File(mailbox);
        
        if (mailboxFolder.exists() == false) {
            // a missing maildir is made first and given to the user as well
            if (mailboxFolder.getParentFile().mkdir())
                chown.chown(mailboxFolder.getParent(), userbean.getUID(), userbean.getGID());
            // A failed mkdir is tolerated when the directory exists anyway, such as when another
            // process created it meanwhile. It is then chowned as if just created.
            if (mailboxFolder.mkdir() == false && !mailboxFolder.isDirectory()) {
                throw new IOException((new StringBuffer("can't mkdir : ")).append(mailbox).toString());
            }
            else {
                chown.chown(mailbox, userbean.getUID(), userbean.getGID());
            }
        }
        
        mailbox = (new StringBuffer(mailbox)).append(File.separator).append(mailbean.getName()).toString();
        
        File mfile = new File(mailbean.getPath());
        File newfile = new File(mailbox);
        
        // The file is moved, not copied. On failure the source stays in place and nothing is
        // chowned.
        if (mfile.renameTo(newfile) == false)
            throw new IOException((new StringBuffer("unable to move ")).append(mailbean.getName()).toString());
        
        // The user gets ownership of the message only after the move succeeds.
        chown.chown(mailbox, userbean.getUID(), userbean.getGID());
    }
    
    /**
     * 사용자 메일폴더에서 메일빈으로 전환
     * @param path 사용자 메일폴더
     * @param list 메일빈
     */
    private static void getMailboxList(String path, Vector<Object> list) {
        
        File dir = new File(path);
        
        /* 폴더가 존재 하지 않으면 즉시 종료, 없는 걸 강제로 생성할 필요는 없다.*/
        if (dir.exists()==false) {
            return;
        }
        
        File[] flist = dir.listFiles();
        UnixMailBean mailbean;
        
        if(flist==null)
            return;
        
        for(int i=0; i<flist.length; i++) {
            mailbean = new UnixMailBean();
            mailbean.setName(flist[i].getName());
            // list.size() carries numbering across both calls. With 3 files in new and 2 in cur,
            // numbers run 0 to 4 and match the index in the array that list returns.
            mailbean.setNo(list.size());
            mailbean.setSize(flist[i].length());
            mailbean.setPath(flist[i].getPath());
            list.addElement(mailbean);
        }
    }
}
