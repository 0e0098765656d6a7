package com.torrovel.naramail.queue;

import com.torrovel.naramail.mailet.MailHeader;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.naramail.util.AnalysisLog;
import com.torrovel.util.FileTool;
import com.torrovel.util.configuration.Configuration;
import com.torrovel.util.configuration.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * 큐 관련 작업.
 * - intd에서 새로운 mess 생성
 */
public class MailQueue
{
    /**
     * Loggers are passed in by the caller and only used, never created here.
     */
    private Logger log;
    private AnalysisLog analysisLog;
    private QueueDirectory queueDirectory;

    /**
     * QueueDirecotry 를 초기화 한다.
     * @param   config     QueueDirectory 생성에 필요한 정보
     * @throws  ConfigurationException fail QueueDirectory initialize
     */
    public MailQueue(Configuration config, Logger log, AnalysisLog analysisLog) throws ConfigurationException
    {
        this.log = log;
        this.analysisLog = analysisLog;
        // The queue directory layout is built once here; a ConfigurationException thrown by
        // QueueDirectory propagates out of the constructor.
        init(config);
    }

    /**
     * QueueDirectory config
     * @param   config    QueueDirectory 생성에 필요한 정보
     * @throws  ConfigurationException not found ServerConfig
     */
    private boolean init(Configuration config) throws ConfigurationException
    {   
        queueDirectory = new QueueDirectory(config);   
        return true;
    }

    public QueueDirectory getQueueDirectory()
    {
        return queueDirectory;
    }

    /**
     * 메일 큐에 메일을 저장시킨다.
     * @param   tempFilename        temp 파일
     * @throws  QueueException      fail temp to mail queue
     */
    public void tempToMailQueue(String tempFilename) throws QueueException
    {
        // The temp file is deleted in the finally block on every path, including an early return,
        // so a temp file that cannot be read or is a loop is dropped without being queued.
        try {
            TempMailInformation tempMailInformation = new TempMailInformation(tempFilename);
            // Loop mail and unreadable information end processing silently, with no exception, and
            // produce no messages.
            if (tempMailInformation.readInformation() == false || tempMailInformation.isLoop()) {
                log.finer("unable to read information or loop");
                return;
            }
            String from = tempMailInformation.getFrom();
            String[] recipients = tempMailInformation.getRecipients();
            String kind = null;
            if (tempMailInformation.isAutoReply()) {
                kind = "auto-reply";
            } else {
                kind = "normal";
            }
            File file = new File(tempFilename);
            // The size is taken once from the temp file and logged for every recipient; for
            // example, a 2048-byte file with three recipients logs "2048" three times.
            String bytes = String.valueOf(file.length());
            // One separate mess file and intd entry is made for each recipient, so the message
            // body is copied once per recipient.
            for (int i = 0; i < recipients.length; i++) {
                createNewMessage(from, recipients[i], file, tempMailInformation.getAddHeader(from, recipients[i]), kind);
                analysisLog.writeLog(from, recipients[i], bytes, "1000");
            }
        } catch (IOException ioe) {
            // If one recipient fails, the recipients after it are skipped, but messages already
            // made for earlier recipients stay in the queue.
            throw new QueueException("create message fail", ioe);
        } finally {
            try {
                // A failed delete is ignored so that it cannot hide the real outcome of the
                // queueing.
                FileTool.delete(tempFilename);
            } catch (IOException ioe) {}
        }
    }

    /**
     * mess 디렉토리와 intd 디렉토리안에 새로운 메세지를 추가시킨다.
     * @param   from            보내는 유저
     * @param   recipient       받는 유저
     * @param   file            저장될 메세지
     * @param   addedHeader     추가될 헤더 정보
     * @param   kind            종류
     * @throws  QueueException  fail write mqueue
     */
    public void createNewMessage(String from, String recipient, File file, String addedHeader, String kind) throws QueueException
    {
        String name = null;
        MailMessage mm = null;
        MailInformation mi = null;
        try {
            // The same unique name ties the mess body file to its intd information file.
            name = new UniqueFilenameGenerator().getUniqueFilename();
            mm = new MailMessage(getQueueDirectory().mess.getPath(), name);
            // The body is written before the information file, so a scanner never sees information
            // that points at a missing body.
            mm.create(file, addedHeader);
            mi = new MailInformation(name, from, recipient, kind);
            // New messages always start in intd subdirectory 0, the first retry stage.
            mi.setPath(getQueueDirectory().intd.getSubDirectory(0).getPath());
            mi.store();
        
        } catch (IOException ex) {
            // A body written, even in part, before the failure is removed.
            if (mm != null && mm.exists()) {
                try {
                    mm.remove();
                } catch (IOException ie) {
                    // If the rollback fails, that failure is thrown in place of the original
                    // cause.
                    throw new QueueException("callback exception", ie);
                }
            }
            throw new QueueException("create message fail", ex);
        }
    }

   /**
     * mess 디렉토리와 intd 디렉토리안에 새로운 메세지를 추가시킨다.
     * kind 가 auto-reply 인 경우 자동 응답 헤더를 추가한다.
     * @param   from            보내는 유저
     * @param   recipient       받는 유저
     * @param   data            저장될 메세시
     * @param   kind            종류
     * @throws  QueueException  fail write mqueue
     */
    public void createNewMessage(String from, String recipient, String data, String kind) throws QueueException
    {
        String name = null;
        MailMessage mm = null;
        MailInformation mi = null;
        try {
            MailHeader mh = new MailHeader(recipient);
            mh.parseHeader(data);
            name = new UniqueFilenameGenerator().getUniqueFilename();
            mm = new MailMessage(getQueueDirectory().mess.getPath(), name);
            // The kind must not be null, because equals is called on it directly.
            if (kind.equals("auto-reply")) {
                StringBuffer buf  = new StringBuffer();
                // For auto-replies, the extra headers are joined by CRLF and have no trailing
                // CRLF.
                buf.append("x-reply: ").append(from).append("\r\n")
                   .append("Subject: ").append("[AUTO-RE] ").append(from).append(" 님께 보낸 메일에 대한 자동 응답입니다.")
                   .append("\r\n")
                   .append("Content-Type: ").append("text/html");
                mm.create(data, mh.getAddHeader(from, recipient, buf.toString()));
            } else {
                mm.create(data, mh.getAddHeader(from, recipient));
            }
            mi = new MailInformation(name, from, recipient, kind);
            mi.setPath(getQueueDirectory().intd.getSubDirectory(0).getPath());
            mi.store();
        } catch (IOException ex) {
            // A body written, even in part, before the failure is removed.
            if (mm != null && mm.exists()) {
                try {
                    mm.remove();
                } catch (IOException ie) {
                    throw new QueueException("callback exception", ie);
                }
            }
            throw new QueueException("create message fail", ex);
        }
    }

   /**
     * mess 디렉토리와 intd 디렉토리안에 새로운 메세지를 추가시킨다.
     * 즉, warning message에 대한 반응이다.
     * warning message 에 대하여, 원본 메세지도 같이 지닐수 있도록..
     *
     * @param   from            보내는 유저
     * @param   recipient       받는 유저
     * @param   data            저장될 메세시
     * @param   appendMailInformation   원본 메세지 정보
     * @param   kind            종류
     * @throws  QueueException  fail write mqueue
     */
    public void createNewMessage(String from, String recipient, String data, 
                                        MailInformation appendMailInformation, String kind) throws QueueException
    {
        String name = null;
        MailMessage mm = null;
        MailInformation mi = null;
        // The original body is looked up by the name of the warned message in mess; it is read
        // only when it is appended.
        MailMessage amm = new MailMessage(getQueueDirectory().mess.getPath(), appendMailInformation.getName());
        File afile = amm.getFile();
        try {
            MailHeader mh = new MailHeader(recipient);
            mh.parseHeader(data);
            name = new UniqueFilenameGenerator().getUniqueFilename();
            mm = new MailMessage(getQueueDirectory().mess.getPath(), name);
            mm.create(data, mh.getAddHeader(from, recipient));
            // The original message is appended after the warning text, so the recipient sees both.
            mm.append(afile);
            mi = new MailInformation(name, from, recipient, kind);
            mi.setPath(getQueueDirectory().intd.getSubDirectory(0).getPath());
            mi.store();
        } catch (IOException ex) {
            if (mm != null && mm.exists()) {
                try {
                    mm.remove();
                } catch (IOException ie) {
                    throw new QueueException("callback exception", ie);
                }
            }
            throw new QueueException("create message fail", ex);
        }
    }

   /**
     * 새로운 메세지를 추가시킨다.
     * @param   srcMailInformation   원본 메세지의 MailInformation
     * @param   recipient            수신자
     * @param   kind                 종류
     * @throws  QueueException       fail write
     */
    public void createNewMessage(MailInformation srcMailInformation, String recipient, String kind) throws QueueException
    {
        String name = null;
        MailMessage mm = null;
        MailInformation mi = null;
        try {
            name = new UniqueFilenameGenerator().getUniqueFilename();
            mm = new MailMessage(getQueueDirectory().mess.getPath(), name);
            mm.create(new MailMessage(getQueueDirectory().mess.getPath(), srcMailInformation.getName()).getFile());
            // The sender of the new copy is the recipient of the original, so the forward appears
            // to come from the forwarding user.
            mi = new MailInformation(name, srcMailInformation.getTo(), recipient, kind);
            mi.setPath( getQueueDirectory().intd.getSubDirectory(0).getPath());
            mi.store();
        } catch (IOException ex) {
            if (mm != null && mm.exists()) {
                try {
                    mm.remove();
                } catch (IOException ie) {
                    throw new QueueException("callback exception" + name, ie);
                }
            }
            throw new QueueException("create message fail", ex);
        }
    }


    /**
     * 전달 작업
     * @param   mi                          MailInformation
     * @param   forwardList                 전달할 사람
     * @return  false when the mail is not forwarded
     * @throws  QueueException
     */
    public boolean forwardMessage(MailInformation mi, String[] forwardList) throws QueueException
    {
        // Only normal mail is forwarded, which stops forwards of replies, warnings or retries from
        // chaining.
        if (! mi.getKind().equals("normal")) {
            return false;
        }
        for (int i=0;i<forwardList.length;i++) {
            createNewMessage(mi, forwardList[i], "normal");    
        }
        return true;
    }

    /**
     * 전달 성공시
     * @param   mi  MailInformation
     * @throws QueueException 
     */
    public void successMessage(MailInformation mi) throws QueueException
    {
        // The information file is moved to clean before it is deleted, and the body file is
        // removed as well.
        cleanMessage(mi);
        removeMessage(mi);
    }

    /**
     * 메일 전송 실패시,
     * 조건을 판단해서 다시 재송신을 시도할지,
     * 아니면 포기할지 판단해줌.
     *
     * @param mi MailInformation
     * @return retry할 횟수가 남아있을 경우 true
              retry 횟수의 마지막일 경우 false
     */

    public boolean hasMoreRetry(MailInformation mi)
    {
        /**
         *  retry 횟수는 intd dir 디렉토리 개수로 정해진다.
         *  intd dir size가 2인경우 0일때 retry,  1인경우는 retry하지 않는다.
         *  intd dir size가 3인경우 0,1일때 retry,  2인경우는 retry하지 않는다.
         *
         *  즉.  mi.getRetry() 가 intd dir size - 1 보다 크거나 같으면, 다음 retry할 dir가 없는 것이다.
         */
        if ( mi.getRetry() >= getQueueDirectory().intd.getSubDirectoryCount() -1 )
        {
            // For example, with three intd subdirectories, retries 0 and 1 can advance and retry 2
            // is the last.
            return false;
        }
        return true;
    }

    /**
     * 재송신 작업
     * @param   mi  MailInformation
     * @throws  QueueException can not file copy
     */
    public void retryMessage(MailInformation mi) throws QueueException
    {
        try {
            /**
             *  retry 횟수가 넘지 않았는지 검사한다.
             */
            if (! hasMoreRetry(mi))
            {
                // Once the retries are used up, the message bounces instead of moving to another
                // stage.
                bounceMessage(mi);
                /*
                 *  retry를 이미 다 시도했는데, 그래도 안되서, warning message를 던져줘야
                 *  한다. 근데 이미 warning message 인경우는 warning을 날리지 않는다.
                 */
                return ;
            }


            // The retry count is raised before the move, so the count selects the target
            // subdirectory; for example, retry 1 moves to subdirectory 1.
            mi.setRetry(mi.getRetry() +1);
            // The warning kind is kept so that an exhausted warning is not bounced again.
            if (! mi.getKind().equals("warning")) { 
                mi.setKind("retry");
            }
            // The information is stored before it is moved, so the updated retry count and kind
            // travel with the file.
            mi.store();
            mi.move(getQueueDirectory().intd.getSubDirectory(mi.getRetry()).getPath());
        } catch (IOException ex) {
            throw new QueueException("retry message fail", ex);
        }
    }

    /**
     * 재송신 실패
     * kind 가 warning이 아닌경우 새로운 mess생성하여,
     * warning message를 보낸다.
     * 이때 kind 는 warning
     * @param   mi  MailInformation
     * @throws  QueueException can not file copy
     */
    public void bounceMessage(MailInformation mi) throws QueueException
    {
        // No bounce is produced for a warning, which prevents endless warning chains.
        if ( ! mi.getKind().equals("warning")) {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append("From: ").append(NaramailEnvironment.getAdmin()).append("\r\n");
            sbuf.append("To: ").append(mi.getFrom()).append("\r\n");
            sbuf.append("Subject: Returned mail: see transcript for details").append("\r\n").append("\r\n");
            sbuf.append(">>").append(mi.getFrom()).append("\r\n");
            sbuf.append("----- The following addresses had permanent fatal errors -----").append("\r\n").append("\r\n").append("\r\n");
            sbuf.append(">>").append(mi.getErrMessage());
            sbuf.append("\r\n").append("\r\n").append("\r\n").append("----- original message -----").append("\r\n");
            /*
             *  자신이 warning message가 아닌경우.
             */
            createNewMessage(NaramailEnvironment.getAdmin(), mi.getFrom(),
                                sbuf.toString(), mi, "warning");
        }
        /*
         * 원본 메세지의 kind 가 warning message인경우는, warning 이 왔어도 그것에 대한
         * warning이 계속 가서는 안되므로, bounce message만 담당하는 clean에 move시킨다.
         */
        cleanMessage(mi);
    }

    /**
     * 자동 응답 생성
     * kind 가 normal 인 경우에만 원본 송신자에게 응답을 생성한다.
     *
     * @param   mi  MailInformation
     * @param   replyData  응답 메세지 내용
     */
    public void replyMessage(MailInformation mi, String replyData) throws QueueException
    {
        if (! mi.getKind().equals("normal")) {
            return ;
        }
        createNewMessage(mi.getTo(), mi.getFrom(), replyData, "auto-reply");
    }

    /**
     * clean 디렉토리로 정보파일을 옮긴다.
     * @param	mi	옮길 mailInformation
     * @throws	QueueException	not found clean directory or directory permission
     */
    public void cleanMessage(MailInformation mi) throws QueueException
    {
        try {
            // The period value of clean is used as the clean subdirectory index, so it must lie
            // between 0 and 9.
            int cleanIndex = getQueueDirectory().clean.getPeriod();
            mi.move(getQueueDirectory().clean.getSubDirectory(cleanIndex).getPath());
            // The information is stored after the move, so any error message set before cleaning
            // is saved at the new location.
            mi.store();
        } catch (IOException ex) {
            throw new QueueException("clean message fail", ex);
        }
    }

    /**
     * mess 디렉토리에 있는 mail Message를 지운다.
     * @param	mi	삭제할 mailInformation
     * @throws	QueueException can not remove mailMessage
     */
    public void removeMessage(MailInformation mi) throws QueueException
    {
        MailMessage mm = new MailMessage(getQueueDirectory().mess.getPath(), mi.getName());
        try {
            // A body that is already missing is not an error; the information file is still
            // removed.
            if (mm.exists()) {
                mm.remove();
            }
            mi.remove(); 
        } catch (IOException ex) {
            throw new QueueException("remove message fail", ex);
        }
    }
}
