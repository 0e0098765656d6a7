/*
 * Moves mail-information files out of one intd stage into the local or remote directory, depending
 * on the recipient's host. distribute lists the stage and loads each entry as a MailInformation.
 * moveRecipientDirectory then checks the host of the to-address against the environment's domain
 * list. An entry with a malformed address gets an error message and is handed to
 * MailQueue.cleanMessage. An I/O failure is only logged, so that entry stays where it is for a
 * later scan.
 */
package com.torrovel.naramail.queue;

import com.torrovel.naramail.mailet.MailAddress;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.ParseException;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * intd 디렉토리에 저장되어 있는 메일 정보를 읽어서
 * 수신자에 따라 local/remote 디렉토리로 옮긴다.
 */
public class QueueScan
{
    private Logger log = null;
    private String localDirPath;
    private String remoteDirPath;
    private MailQueue mailQueue;
    private NaramailEnvironment environment;

    public QueueScan(Logger log, NaramailEnvironment environment, MailQueue mailQueue)
    {   
        this.log = log;
        this.mailQueue = mailQueue;
        this.environment = environment;
    }

    /**
     * queue 디렉토리에서 파일을 읽어들여서, local/remote로 분리해서 저장한다.
     * @param   scanQueueDirectory local/remote로 분리해야 하는 Directory
     */
    public void distribute(Directory scanQueueDirectory)
    {
        MailInformation mi = null;
        // A null list means the directory could not be read; the scan logs this and returns
        // without touching anything.
        String[] ilist = scanQueueDirectory.list();
        if (ilist == null) {
            getLog().info("trouble opening directory: " + scanQueueDirectory.getPath());
            return;
        }
        for (int i = 0; i < ilist.length; i++) {
            try {
                // A fresh instance is made for each entry, so the ParseException handler below
                // always refers to the entry that failed.
                mi = new MailInformation();
                mi.setName(ilist[i]);
                mi.setPath(scanQueueDirectory.getPath());
                // When load returns false the entry is skipped without a log message and remains
                // in the stage directory.
                if (mi.load()) {
                    moveRecipientDirectory(mi);
                }
            } catch (IOException e) {
                getLog().info("unable to scan "+ ilist[i] +": " + ExceUtil.print(e));
            } catch (ParseException e) {
                try {
                    mi.setErrMessage("unable to scan : bad address format" + " (" + mi.getTo() + ")");
                    mailQueue.cleanMessage(mi);
                } catch (QueueException fe) {
                    getLog().info("unable to clean message: " + ExceUtil.print(fe));
                }
            }
        }
    }

    /**
     * A recipient whose host is in the domain list goes to local, and every other recipient goes
     * to remote. Only getTo is examined, since each information file names one recipient.
     */
    private void moveRecipientDirectory(MailInformation mi) throws ParseException, IOException
    {
        /*********************************************************************
          * local : local로 내보내는 메세지
          * remote : remote로 내보내는 메세지
         *********************************************************************/
        if (environment.getDomainList().isLocalHost((new MailAddress(mi.getTo())).getHost())) {
            /* local 로 옮김.*/
            mi.move(mailQueue.getQueueDirectory().local.getPath());
        } else {
            /* remote 로 옮김.*/
            mi.move(mailQueue.getQueueDirectory().remote.getPath());
        }
    }

    /**
     * return Logger
     * @return  Logger
    */
    private Logger getLog()
    {
        return log;
    }
}
