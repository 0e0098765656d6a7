/*
 * Gathers a user's mail from two folders under the home directory, then applies deletions, read
 * marks and new deliveries to it. Files in home/mail/new are listed straight from disk as new
 * mail. Files in home/mail are listed only when a database lookup names them for the user. Both
 * scans add to one list and number the beans in one running sequence, with new mail first. Each
 * database step opens its own DBManager and releases it in finally, and store writes incoming mail
 * into home/mail/new, handing ownership to the user on UNIX.
 */
package com.torrovel.naramail.driver.renewal;

import com.torrovel.jdf.db.ConnectionContext;
import com.torrovel.jdf.db.pool.ConnMgrException;
import com.torrovel.jdf.jtx.TransactionalResource;
import com.torrovel.naramail.bin.OS;
import com.torrovel.naramail.driver.UserBean;
import com.torrovel.naramail.jni.Chown;
import com.torrovel.naramail.jni.Copy;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.util.FileTool;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class MailToMaildir {

	/**
	 * Folder under the user's home that holds older, database-tracked mail; NEW names its
	 * subfolder, which is scanned from disk instead of the database.
	 */
	private static final String MAILDIR = "mail";

	private static final String NEW = "new";

	/**
	 * UNIX mailbox 정보를 읽어 list로 반환
	 * 
	 * @param info
	 * @param userbean
	 */
	public static RenewalMailBean[] list(Properties info, UserBean userbean) {

		// Shared by both scans, so the second scan continues numbering where the first stopped.
		Vector list = new Vector();

		/*
		 * new mail mailbox
		 */
		getMailboxList(new StringBuffer(String.valueOf(userbean.getHome()))
									.append(File.separator)
									.append(MAILDIR)
									.append(File.separator)
									.append(NEW)
									.toString(),
					   list);
		
		/*
		 * old mail mailbox
		 */
        try{
		    // A failure in the database lookup for older mail is dropped here, so the caller still
		    // gets whatever new mail was found.
		    getMailboxList(info,
					       userbean,
					       new StringBuffer(String.valueOf(userbean.getHome()))
							.append(File.separator)
							.append(MAILDIR)
							.toString(),
					       list);
        }
        catch( IOException e ){}

		// Returns null rather than an empty array when nothing is found; RenewalMail.load turns
		// that null into an empty array.
		if(list.size() == 0)
			return null;
			
		RenewalMailBean[] mlist = new RenewalMailBean[list.size()];
		for(int i = 0; i < list.size(); i++)
			mlist[i] = (RenewalMailBean)list.get(i);

		return mlist;
	}

	/**
	 * 삭제 표시된 메일을 DB와 파일에서 삭제하고, 읽은 메일은 읽음 처리
	 * 
	 * @param info
	 * @param userbean
	 * @param list
	 * @exception IOException
	 */
	public static void remove(Properties info,
			                  UserBean userbean,
			                  RenewalMailBean[] list)
	    throws IOException {

		// Counts marked mails whose file could not be deleted; they are reported together after
		// the loop, so one failed delete does not stop the rest.
		int count = 0;
		
		for(int i = 0; i < list.length; i++){
			if(list[i].isDeleted()){
				// Older mail is removed from the database first; if deleteMail reports false, the
				// file is kept and the loop moves on.
				if(!list[i].isNewMail()){
                    TransactionalResource resource = null;
	                String USERS_IDX = userbean.getID();
	                String M_IDX = list[i].getName();
		            // The database key is the file name up to ".mail", e.g. 1024.mail gives 1024;
		            // a name without ".mail" makes indexOf return -1 and substring throw.
		            M_IDX = M_IDX.substring(0, M_IDX.indexOf(".mail"));

					try{
                        resource = new DBManager(info);
                        MailDB mailDB = new MailDB((ConnectionContext)resource,
                                info.getProperty("database", "oracle"));

					    if(!mailDB.deleteMail(USERS_IDX, M_IDX))
							continue;
					}
                    catch( ConnMgrException connex ){
						// Database failures become IOException so callers handle one checked type;
						// the first one ends the whole loop.
						throw new IOException(new StringBuffer("connection fail : ").append(connex.getMessage()).toString());
					}
					catch( SQLException sqlex ){
						throw new IOException(new StringBuffer("sql query fail : ").append(sqlex.getMessage()).toString());
					}
					finally{
						if( resource != null )resource.release();
					}
				}
				// New mail is only deleted from disk; older mail reaches this line only after its
				// database row was removed.
				File mfile = new File(list[i].getPath());
				if(!mfile.delete())
					count++;
			}
            else if(list[i].isReadedMail()){
                // Read marking for new mail is applied to the file itself; for older mail it goes
                // to the database row, keyed the same way as for deletion.
                if(list[i].isNewMail()){
                    MailFile.markingRead(new File(list[i].getPath()));
                }
                else{
                    TransactionalResource resource = null;
	                String USERS_IDX = userbean.getID();
	                String M_IDX = list[i].getName();
		            M_IDX = M_IDX.substring(0, M_IDX.indexOf(".mail"));

					try{
                        resource = new DBManager(info);
                        MailDB mailDB = new MailDB((ConnectionContext)resource,
                                info.getProperty("database", "oracle"));

					    if(!mailDB.markingRead(USERS_IDX, M_IDX))
							continue;
					}
                    catch( ConnMgrException connex ){
						throw new IOException(new StringBuffer("connection fail : ").append(connex.getMessage()).toString());
					}
					catch( SQLException sqlex ){
						throw new IOException(new StringBuffer("sql query fail : ").append(sqlex.getMessage()).toString());
					}
					finally{
						if( resource != null )resource.release();
					}
                }
            }
		}
		// The message carries only the number of files left behind, e.g. "2 mail".
		if(count != 0)
			throw new IOException(new StringBuffer().append(count).append(" mail").toString());
	}

	/**
	 * 사용자 홈의 mail/new 내에 메일 저장
	 * 
	 * @param userbean
	 * @param mailbean
	 * @exception IOException
	 */
	public static void store(UserBean userbean, RenewalMailBean mailbean)
		throws IOException {

		Chown chown = null;
        Copy copy = null;

		// Chown and Copy stay null off UNIX, which makes the delivery below use FileTool.move and
		// skip every ownership change.
		if(NaramailEnvironment.getOS() == OS.UNIX){
			chown =  new Chown();
			copy = new Copy();
		}

		String mailbox = new StringBuffer(String.valueOf(userbean.getHome()))
								.append(File.separator)
								.append(MAILDIR)
								.append(File.separator)
								.append(NEW)
								.toString();

		File mailboxFolder = new File(mailbox);

		if(!mailboxFolder.exists()){
			// A missing home/mail is made first, and given to the user too.
			if(mailboxFolder.getParentFile().mkdir() && chown != null)
				chown.chown(mailboxFolder.getParent(), userbean.getUID(), userbean.getGID());
			// A false mkdir is accepted when the folder exists anyway, e.g. if it was created in
			// between; only a real failure raises IOException.
			if(!mailboxFolder.mkdir() && !mailboxFolder.isDirectory())
				throw new IOException(new StringBuffer("can't mkdir : ").append(mailbox).toString());
			if(chown != null)
				chown.chown(mailbox, userbean.getUID(), userbean.getGID());
		}
		
		// From here on, mailbox holds the target file path, named after the incoming mail.
		mailbox = new StringBuffer(mailbox).append(File.separator).append(mailbean.getName()).toString();

        if(copy != null){
            // A false result from the copy call becomes an IOException that names both paths.
            if(!copy.copy(mailbean.getPath(), mailbox))
    			throw new IOException(new StringBuffer("unable to copy mail: ").append(mailbean.getPath()).append(" to ").append(mailbox).toString());
        }
        else{
			FileTool.move(mailbean.getPath(), mailbox);
        }

		// The delivered file is given the user's UID and GID, as the folders were above.
		if(chown != null)
			chown.chown(mailbox, userbean.getUID(), userbean.getGID());
	}

	/**
	 * 해당 folder를 읽어 vector에 담음 ("R"로 시작하는 파일은 제외)
	 * 
	 * @param path
	 * @param list
	 */
	private static void getMailboxList(String path, Vector list){
		
		// Adds nothing when there is no list, when the folder is missing, or when listFiles
		// returns null.
		if(list == null)
		    return;

		File dir = new File(path);
		
		if(!dir.exists())
			return;

		// Numbering starts at the current list size, so each bean's number equals its index in the
		// list.
		int no = list.size();

		File[] flist = dir.listFiles();
		
		if(flist == null)
			return;

		for(int i = 0; i < flist.length; i++){
			// Only plain files count; subfolders are ignored.
			if(flist[i].isFile()){
				if(!flist[i].getName().startsWith("R")){
					RenewalMailBean mailbean = new RenewalMailBean();
					// Marked new, so remove deletes it from disk only and read marking goes to the
					// file.
					mailbean.setNewMail(true);
					mailbean.setName(flist[i].getName());
					mailbean.setNo(no);
					mailbean.setSize(flist[i].length());
					mailbean.setPath(flist[i].getPath());
                    list.addElement(mailbean);
					no++;
				}
			}
		}
    }

	/**
	 * 
	 * db 에서 해당 유저가 소유한 메일화일 이름 얻음
	 */
	private static void getMailboxList(Properties info, UserBean userbean, String path, Vector list)
	    throws IOException {

		// A missing home/mail skips the database query entirely.
		File dir = new File(path);
		
		if(!dir.exists())
			return;

        TransactionalResource resource = null;

        String[] mailFileNames = null;
        try{
            resource = new DBManager(info);
            MailDB mailDB = new MailDB((ConnectionContext)resource,
                info.getProperty("database", "oracle"));

	        // Names come from the database; the files are then looked up in home/mail under those
	        // names.
	        mailFileNames = mailDB.selectMailFileNames(userbean.getID());

        }
        catch( ConnMgrException connex ){
            throw new IOException(new StringBuffer("connection fail : ").append(connex.getMessage()).toString());
        }
        catch( SQLException sqlex ){
            throw new IOException(new StringBuffer("sql query fail : ").append(sqlex.getMessage()).toString());
        }
        finally{
            if( resource != null )resource.release();
        }

		// Continues the numbering from the new-mail scan, e.g. after 3 new mails the first older
		// one gets number 3.
		int no = list.size();

		for(int i = 0; i < mailFileNames.length; i++){
            
			File mailFile = new File(dir, mailFileNames[i]);

            // Names with no matching file on disk are left out, so the list can be shorter than
            // mailFileNames.
            if( mailFile.exists() && mailFile.isFile() ){

				RenewalMailBean mailbean = new RenewalMailBean();
				// Marked old, so remove and read marking go through the database, using the name
				// up to ".mail".
				mailbean.setNewMail(false);
				mailbean.setName(mailFile.getName());
				mailbean.setNo(no);
				mailbean.setSize(mailFile.length());
				mailbean.setPath(mailFile.getPath());
                list.addElement(mailbean);
				no++;
			}
		}
    }
}
