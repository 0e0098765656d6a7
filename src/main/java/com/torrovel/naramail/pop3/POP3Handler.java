/*
 * Serves one POP3 client connection on its own thread. run sets up the socket, greets the client
 * with a bracketed timestamp, then reads lines until end of input or QUIT, handing each line to a
 * command method. A per-connection POP3Session holds the streams, the state, the user bean and the
 * loaded mailbox, and every command checks that state before acting. USER then PASS, or APOP
 * alone, authenticates against the environment's user store, loads the mailbox and registers the
 * user name with POP3SessionManager, so a second session for the same user is refused; run's
 * finally block releases the name again. DELE only marks messages on the loaded mailbox, and
 * within this class only QUIT calls remove on it.
 */
package com.torrovel.naramail.pop3;

import com.torrovel.naramail.driver.AuthManager;
import com.torrovel.naramail.driver.MailBean;
import com.torrovel.naramail.driver.UserBean;
import com.torrovel.naramail.driver.renewal.RenewalMailBean;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.naramail.util.ExtendedMessageDigest;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.configuration.Configuration;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * 수신클라이언트 요청처리 통신 모듈
 * 
 */
public class POP3Handler implements Runnable
{
    /**
     * Session states kept in POP3Session: 0 before any user is named, 1 after USER has named one,
     * and 2 once the mailbox is open. Each command compares the session's state against these
     * before it does anything.
     */
    private static final int AUTHENTICATION_READY = 0;

    private static final int AUTHENTICATION_USERSET = 1;

    private static final int TRANSACTION          = 2;

    /**
     * Status prefixes for reply lines. The ERROR_ texts below begin with a space, so ERROR +
     * ERROR_SYNTAX yields a line such as -ERR Syntax error.
     */
    private static final String OK                = "+OK";

    private static final String ERROR             = "-ERR";

    private static final String ERROR_CONNECT_FULL = " connect full.";
    
    private static final String ERROR_CLOSE_CONNECTION = " Error closing connection";

    private static final String ERROR_INVALID_COMMAND = " Invalid command";

    private static final String ERROR_NOT_USE_HERE = " Cannot use command here";

    private static final String ERROR_SYNTAX = " Syntax error";

    private static final String ERROR_AUTHENTICATION_FAILED = " Invalid auth or access denied";

    private static final String ERROR_NO_SUCH = " No such message";

    private static final String ERROR_OUT_OF_RANGE = " Message out of range";

    private static final String ERROR_MESSAGE_DELETED = " Message deleted";

    private static final String ERROR_ALREADY_DELETED = " Already deleted";

    private static final String ERROR_NOT_REMOVE = " Some deleted messages were not removed";

    private static final String ERROR_SESSION_OPEN = " Maildrop already locked";

    private static final String START_BANNER = " service ready.";

    private static final String EXIT_BANNER = " closing session.";

    /**
     * Command keywords, matched against the first token after it is uppercased, so user and USER
     * are the same command.
     */
    private static final String USER      = "USER";

    private static final String PASS       = "PASS";

    private static final String APOP       = "APOP";

    private static final String STAT       = "STAT";

    private static final String LIST       = "LIST";

    private static final String UIDL       = "UIDL";

    private static final String RETR       = "RETR";

    private static final String TOP        = "TOP";

    private static final String DELE       = "DELE";

    private static final String NOOP       = "NOOP";

    private static final String LAST       = "LAST";

    private static final String RSET       = "RSET";

    private static final String QUIT       = "QUIT";

    /**
     * A line holding only this ends a multi-line reply; message lines that begin with it are sent
     * with the dot doubled so they cannot be mistaken for it.
     */
    private static final String TERMINATOR = ".";
    
    /*
     * Configuration
     */
    private Configuration configuration;

    private Logger log;

    private String     usernameTemp;

    private UserBean    userbean;
    
    /*
     * POP3 session
     */
    private POP3Session session;
    
    /*
     * NaramailEnvironment 
     */
    private NaramailEnvironment environment;
    
    /**
     * create POP3 handler
     * @param configuration  Configuration 
     * @param log            Logger
     * @param environment    NaramailEnvironment
     * @param socket         Socket
     */
    public POP3Handler (Configuration configuration, Logger log, NaramailEnvironment environment, Socket socket)
    {
        this.configuration = configuration;
        this.log = log;
        this.environment = environment;
        // Only the session object is built here; init later calls initConnection and sets the read
        // timeout, both on the thread that runs this handler.
        session = new POP3Session(socket);
    }
    
    /**
     * POP3 handler 초기화 작업
     * 
     * @return  is initialized
     */
    private boolean init()
    {
        // Returns false instead of throwing, so run can end the connection quietly when setup
        // fails. The POP3.TIMEOUT read timeout makes a stalled readLine throw an
        // InterruptedIOException, which pop3 answers before closing.
        try
        {
            session.initConnection();
            session.getSocket().setSoTimeout(POP3.TIMEOUT);
            return true;
        }
        catch (IOException ioe)
        {
        	getLog().info(new StringBuffer(String.valueOf(session.getName())).append("unable to initialize: ").append(ioe).toString());
            return false;
        }
    }

    /**
     * on start POP3 handler
     * 
     * @see Runnable#run()
     */
    public void run()
    {
    	try
        {
            // When setup fails nothing is sent to the client, and the finally block still closes
            // the session.
            if (!init())
            {
                return;
            }
            pop3();
        }
        finally
        {
            // Only a session that reached TRANSACTION registered its user name with
            // POP3SessionManager, so only then is the name released. This runs after QUIT, end of
            // input and network errors alike, which frees the user for a new login.
            if (session.getState() == TRANSACTION)
            {
                POP3SessionManager.getInstance().removeUsername(session.getUserName());
            }
        	session.close();
        }
    }
    
    /**
     * run POP3 handler
     */
    private void pop3()
    {
        // Every connection starts unauthenticated, whatever state the session object held before.
        session.setState(AUTHENTICATION_READY);

        try
        {
            welcome();
            // readLine returns null at end of input, and parseCommand turns that into false; the
            // loop also ends after QUIT. A read timeout or a network fault leaves the loop through
            // the catch blocks below.
            while (parseCommand(session.getReader().readLine()))
            {}
        }
        catch (InterruptedIOException iioe)
        {
            // The timeout case sends an error line to the client before closing, while a plain
            // IOException is only logged.
            session.getWriter().println(ERROR + ERROR_CLOSE_CONNECTION);
            
            getLog().finer(new StringBuffer(String.valueOf(session.getName()))
            					.append("interrupted\n")
            					.append(ExceUtil.print(iioe))
            					.toString());
        }
        catch (IOException ioe)
        {
            getLog().finer(new StringBuffer(String.valueOf(session.getName()))
            				.append("trouble network\n")
            				.append(ExceUtil.print(ioe))
            				.toString());
        }
    }

    /**
     * print connect message
     * 
     * @throws IOException  Err
     */
    private void welcome() throws IOException
    {
        // The greeting carries the access time in angle brackets, and checkMD5Password rebuilds
        // exactly this bracketed string, so an APOP client must hash what it sees here. Example:
        // if getAccessTime gives T, the line is +OK <T> service ready.
        session.getWriter().println(new StringBuffer(OK).append(" <").append(session.getAccessTime()).append(">").append(START_BANNER).toString());
    }

    /**
     * get Logger
     * 
     * @return log Logger
     */
    private Logger getLog()
    {
        return log;
    }

    /**
     * POP3 connection을 유지하면서 Command을 Parsing하는 method 
     * 
     * @param   commandRaw  line buffer
     * @return  POP3 QUIT Command를 입력받지 못하면 계속해서 Command 입력
     */
    private boolean parseCommand(String commandRaw)
    {
    	// The raw line is logged before the null check. Any line that starts with PASS, in any
    	// letter case, is logged with the password masked.
    	if (commandRaw != null && commandRaw.trim().toUpperCase().startsWith(PASS))
    	{
    		// the password is not written to the log
    		getLog().finer(PASS + " ****");
    	}
    	else
    	{
    		getLog().finer(commandRaw);
    	}
    	
        // Null means the client closed its side; returning false ends the read loop in pop3.
        if (commandRaw == null)
        {
            return false;
        }

        String command = commandRaw.trim();

        // Only the first three space-separated tokens are used, and any further ones are ignored.
        // Example: top 3 10 gives command TOP, argument 3 and argument2 10. Arguments keep their
        // letter case.
        StringTokenizer commandLine = new StringTokenizer(command, " ");

        int arguments = commandLine.countTokens();

        String argument = null;

        String argument2 = null;

        // A blank or all-space line gets an invalid-command reply but keeps the connection open.
        if (arguments == 0)
        {
            doUnknownCommand();
            return true;
        }

        if (arguments > 0)
        {
            command = commandLine.nextToken();
            command = command.toUpperCase();
        }

        if (arguments > 1)
        {
            argument = commandLine.nextToken();
        }

        if (arguments > 2)
        {
            argument2 = commandLine.nextToken();
        }

        if (command.equals(USER))
        {
        	doUSER(argument);
        }
        else if (command.equals(PASS))
        {
        	doPASS(argument);
        }
        else if (command.equals(APOP))
        {
        	doAPOP(argument, argument2);
        }
        else if (command.equals(STAT))
        {
        	doSTAT();
        }
        else if (command.equals(LIST))
        {
        	doLIST(argument);
        }
        else if (command.equals(UIDL))
        {
        	doUIDL(argument);
        }
        else if (command.equals(RSET))
        {
        	doRSET();
        }
        else if (command.equals(DELE))
        {
        	doDELE(argument);
        }
        else if (command.equals(NOOP))
        {
        	doNOOP();
        }
        else if (command.equals(LAST))
        {
        	doLAST();
        }
        else if (command.equals(RETR))
        {
        	doRETR(argument);
        }
        else if (command.equals(TOP))
        {
        	doTOP(argument, argument2);
        }
        else if (command.equals(QUIT))
        {
        	doQUIT();
        }
        else
        {
        	doUnknownCommand();
        }

        // Only QUIT stops the loop, even when doQUIT answered with an error, so the connection
        // always closes after a QUIT.
        return !(command.equals(QUIT));
    }

    /**
     * Authentication
     * USER <user id> : ID 등록 
     * @param argument    User ID
     */
    private void doUSER(String argument)
    {
        // USER is refused once a user has been named or the mailbox is open. A second USER has to
        // wait for a failed PASS, which sends the state back to ready.
        if (session.getState() != AUTHENTICATION_READY)
        {
        	session.getWriter().println(ERROR + ERROR_NOT_USE_HERE);
            return;
        }

    	// The session is cleared before the syntax check, so even a USER without a name calls
    	// clear.
    	session.clear();

        if (argument == null)
        {
        	session.getWriter().println(ERROR + ERROR_SYNTAX);
            return;
        }

        // The name is only stored here; PASS is what checks it.
        session.setUserName(argument);
        session.setState(AUTHENTICATION_USERSET);

        session.getWriter().println(OK + " Input password");
        getLog().finer(OK + " Input password");
    }

    /**
     * Authentication
     * PASS <passwd> : USER Command로 ID를 입력 후 Password를 입력
     * @param argument  password
     */
    private void doPASS(String argument)
    {
        // PASS is accepted only right after USER. In the ready state or during a transaction it is
        // refused without touching the session.
        if (session.getState() != AUTHENTICATION_USERSET)
        {
        	session.getWriter().println(ERROR + ERROR_NOT_USE_HERE);
            getLog().finer(ERROR + ERROR_NOT_USE_HERE);
            return;
        }

        if (argument == null)
        {
        	session.getWriter().println(ERROR + ERROR_SYNTAX);
            getLog().finer(ERROR + ERROR_SYNTAX);
            return;
        }

        // A failed check sends the state back to ready, so the client must send USER again before
        // the next PASS.
        if (!auth(argument))
        {
            session.setState(AUTHENTICATION_READY);
            session.getWriter().println(ERROR + ERROR_AUTHENTICATION_FAILED);
            getLog().finer(ERROR + ERROR_AUTHENTICATION_FAILED);
            return;
        }

        try
        {
            // The mailbox is loaded before the name is registered. If another session holds the
            // user, openSession has already sent the reply and reset the state, and this method
            // returns.
            initMailbox();
            if (!openSession())
            {
                return;
            }
            // TRANSACTION is set only after the name was registered, which run's finally block
            // relies on when it releases the name.
            session.setState(TRANSACTION);
            session.getWriter().println(OK + " Maildrop has " + session.getMail().count() + " messages (" + session.getMail().size() + "bytes)");
            getLog().finer(OK + " Maildrop has " + session.getMail().count() + " messages (" + session.getMail().size() + "bytes)");
        }
        catch (IOException ioe)
        {
            session.setState(AUTHENTICATION_READY);
            session.getWriter().println(ERROR + " " + ioe.getMessage());
            getLog().finer(ERROR + " " + ioe.getMessage());
        }

        // This is reached only after authentication succeeded and openSession did not refuse the
        // session. Any failure here is only logged and does not change the reply already sent.
        try
        {
            addPopBeforeSmtp();
        }
        catch (IOException ioe)
        {
            getLog().finer(new StringBuffer("POP before SMTP error [ADD]: ").append(ioe.getMessage()).toString());
        }
    }

    /**
     * auth
     * user 확인
     * @param password password String
     * @return           인증여부 (true/false)
     */
    private boolean auth(String password)
    {
        // Looks the user up by the name USER stored and keeps the result on the session. A missing
        // user, a lookup IOException and a wrong password all give false, so PASS sends the same
        // reply for each.
        try
        {
        	/*
        	 * 실제 계정 체크부분
        	 */
        	session.setUserBean(environment.getUser().get(session.getUserName()));

            if (session.getUserBean() == null)
            {
                return false;
            }
        }
        catch (IOException ioe)
        {
            getLog().info(new StringBuffer("unable to load the user information: ").append(ioe).toString());
            return false;
        }

        if (!session.getUserBean().comparePassword(password))
        {
            return false;
        }

        return true;
    }

    /**
     * registers the user's session; refused while another session of the user is open
     *
     * @return  false when a session of the user is already open
     */
    private boolean openSession()
    {
        // addUsername returning false means the name is already registered by another session, so
        // the client is told the maildrop is locked.
        if (POP3SessionManager.getInstance().addUsername(session.getUserName()))
        {
            return true;
        }
        // Resetting the state here keeps run from releasing a name that belongs to the other
        // session.
        session.setState(AUTHENTICATION_READY);
        session.getWriter().println(ERROR + ERROR_SESSION_OPEN);
        getLog().finer(ERROR + ERROR_SESSION_OPEN);
        return false;
    }

    /**
     * init mail box
     * 
     * @throws IOException  Err
     */
    private void initMailbox() throws IOException
    {
    	// Replaces the session's mailbox with what the user bean returns and resets the
    	// last-accessed number to 0. RSET calls this again to reload the mailbox.
    	session.setMail(session.getUserBean().getMail());

    	session.setLastAccessMail(0);
    }

    /**
     * smtp 시 mail 발송을 허용하는 pop3 before smtp 
     * 
     * @throws IOException  Err
     */
    private void addPopBeforeSmtp() throws IOException
    {
    	AuthManager authManager = environment.getAuthManager();
    	
        // Without an AuthManager nothing is recorded; otherwise the client's remote IP is added.
        if (authManager != null)
        {
        	authManager.add(session.getRemoteIP());
        }
    }

    /**
     * APOP 
     * 
     * @param argument1  user id
     * @param argument2  password
     */
    private void doAPOP(String argument1, String argument2)
    {
        // APOP authenticates in one step from the ready state. Unlike PASS, a failed attempt does
        // not touch the state, because it is still ready.
        if (session.getState() != AUTHENTICATION_READY)
        {
        	session.getWriter().println(ERROR + ERROR_NOT_USE_HERE);
            return;
        }

    	session.clear();

        if ((argument1 == null) || (argument2 == null))
        {
        	session.getWriter().println(ERROR + ERROR_SYNTAX);
            return;
        }

        // The name is stored before the digest is checked so that authAPOP can look the user up by
        // it.
        session.setUserName(argument1);

        if (!authAPOP(argument2))
        {
        	session.getWriter().println(ERROR + ERROR_AUTHENTICATION_FAILED);
            return;
        }

        // Success follows the same order as PASS: load the mailbox, register the name, and only
        // then enter TRANSACTION.
        try
        {
            initMailbox();
            if (!openSession())
            {
                return;
            }
            session.setState(TRANSACTION);
            session.getWriter().println(OK + " Maildrop has " + session.getMail().count() + " messages (" + session.getMail().size() + "bytes)");
        }
        catch (IOException ioe)
        {
        	session.setState(AUTHENTICATION_READY);
        	session.getWriter().println(ERROR + " " + ioe.getMessage());
        }

        try
        {
            addPopBeforeSmtp();
        }
        catch (IOException ioe)
        {
            getLog().finer(new StringBuffer("POP before SMTP error [ADD]: ").append(ioe.getMessage()).toString());
        }
    }

    /**
     * APOP 인증
     * 
     * @param argument passowrd String
     * @return         인증여부 (true/false)
     */
    private boolean authAPOP(String argument)
    {
        // The stored password itself is needed, because the expected digest is rebuilt from it. A
        // missing user, missing MD5 support, a lookup IOException or a mismatch all give false.
        try
        {
        	session.setUserBean(environment.getUser().get(session.getUserName()));

            if (session.getUserBean() == null)
            {
                return false;
            }

            if (! checkMD5Password(session.getUserBean().getPassword(), argument))
            {
                return false;
            }
        }
        catch (NoSuchAlgorithmException nsae)
        {
        	getLog().fine(new StringBuffer(String.valueOf(session.getName())).append("not found algorithm: ").append(nsae).toString());
            return false;
        }
        catch (IOException ioe)
        {
        	getLog().fine(new StringBuffer(String.valueOf(session.getName())).append("unable to get user information: ").append(ioe).toString());
            return false;
        }

        return true;
    }

    /**
     * 비교
     * @param original_password      저장된 password
     * @param pop3_client_digest   비교할 password
     * @return                       비교결과 (true/false)
     * @throws NoSuchAlgorithmException Err
     */
    private boolean checkMD5Password(String original_password,
                                    String pop3_client_digest)
                            throws NoSuchAlgorithmException
    {
        // Rebuilds the string the client should have hashed: the greeting's bracketed timestamp
        // followed directly by the stored password. Example: <T>pw for access time T and password
        // pw.
        String original_digest_password = new StringBuffer("<").append(session.getAccessTime()).append(">").append(original_password).toString();

        byte[] data_temp = original_digest_password.getBytes();

        byte[] original_digest = null;

        byte[] client_digest = null;

        MessageDigest md = ExtendedMessageDigest.getInstance("MD5");

        // The raw MD5 digest is turned into hex text below, so it can be compared with the hex
        // characters the client sends.
        original_digest = md.digest(data_temp);

        /*
         * 16진수값으로 변환
         */
        try
        {
            original_digest = ExtendedMessageDigest.toHex(original_digest);
        }
        catch (Exception e)
        {
            getLog().fine("16진수값으로 변환작업시 예외발생");
        }
        
        client_digest = pop3_client_digest.getBytes();

        // isEqual checks the length and every byte, so the argument must match the hex text
        // exactly, including letter case.
        return MessageDigest.isEqual(original_digest, client_digest);
    }

    /**
     * STAT: mail count and total size
     */
    private void doSTAT()
    {
        if (session.getState() != TRANSACTION)
        {
        	session.getWriter().println(ERROR + ERROR_NOT_USE_HERE);
            return;
        }

        // The reply is the mailbox count and size, for example +OK 2 3400.
        session.getWriter().println(OK + " " + session.getMail().count() + " " + session.getMail().size());
        getLog().finer(OK + " " + session.getMail().count() + " " + session.getMail().size());
    }

    /**
     * LIST: size of one mail, or of all mails
     * @param argument  mail number
     */
    private void doLIST(String argument)
    {
        if (session.getState() != TRANSACTION)
        {
        	session.getWriter().println(ERROR + ERROR_NOT_USE_HERE);
            getLog().finer(ERROR + ERROR_NOT_USE_HERE);
            return;
        }

        // Numbers are 1-based for the client and 0-based in the mailbox, so message 1 is get(0).
        if (argument != null)
        {
            try
            {
                // An argument that does not parse is not rejected. The empty catch below falls
                // through to the full listing.
                int index = Integer.parseInt(argument);
                MailBean mailbean = session.getMail().get(index - 1);

                // A message marked by DELE is answered as deleted instead of with its size.
                if (!mailbean.isDeleted())
                {
                	session.getWriter().println(OK + " " + index + " " + mailbean.size());
                    getLog().finer(OK + " " + index + " " + mailbean.size());
                }
                else
                {
                	session.getWriter().println(ERROR + ERROR_MESSAGE_DELETED);
                    getLog().finer(ERROR + ERROR_MESSAGE_DELETED);
                }

                return;
            }
            catch (NumberFormatException nfe)
            {}
            catch (ArrayIndexOutOfBoundsException aioobe)
            {
            	session.getWriter().println(ERROR + ERROR_OUT_OF_RANGE);
                getLog().finer(ERROR + ERROR_OUT_OF_RANGE);
                return;
            }
        }

        // The header line carries the mailbox count and size. The lines below skip marked messages
        // but keep their numbers, so after DELE 2 in a mailbox of three, the listing shows 1 and
        // 3.
        session.getWriter().println(OK + " " + session.getMail().count() + " " + session.getMail().size());
        getLog().finer(OK + " " + session.getMail().count() + " " + session.getMail().size());
        
        for (int i = 0; i < session.getMail().list().length; i++)
        {
            int index = i + 1;
            MailBean mailbean = session.getMail().get(i);

            if (!mailbean.isDeleted())
            {
            	session.getWriter().println(String.valueOf(index) + " " + mailbean.size());
                getLog().finer(String.valueOf(index) + " " + mailbean.size());
            }
        }

        session.getWriter().println(TERMINATOR);
        getLog().finer(TERMINATOR);
    }

    /**
     * UIDL: unique id of one mail, or of all mails
     * @param argument  mail number
     */
    private void doUIDL(String argument)
    {
        if (session.getState() != TRANSACTION)
        {
        	session.getWriter().println(ERROR + ERROR_NOT_USE_HERE);
            getLog().finer(ERROR + ERROR_NOT_USE_HERE);
            return;
        }

        // Same numbering and same fall-through on a non-numeric argument as LIST. The message's
        // name serves as its unique id.
        if (argument != null)
        {
            try
            {
                int index = Integer.parseInt(argument);
                MailBean mailbean = session.getMail().get(index - 1);
                
                if (!mailbean.isDeleted())
                {
                	session.getWriter().println(OK + " " + index + " " + mailbean.getName());
                    getLog().finer(OK + " " + index + " " + mailbean.getName());
                }
                else
                {
                	session.getWriter().println(ERROR + ERROR_MESSAGE_DELETED);
                    getLog().finer(ERROR + ERROR_MESSAGE_DELETED);
                }

                return;
            }
            catch (NumberFormatException nfe)
            {}
            catch (ArrayIndexOutOfBoundsException aioobe)
            {
            	session.getWriter().println(ERROR + ERROR_OUT_OF_RANGE);
                getLog().finer(ERROR + ERROR_OUT_OF_RANGE);
                return;
            }
        }

        // Unlike LIST, this header line carries only the count.
        session.getWriter().println(OK + " " + session.getMail().count());
        getLog().finer(OK + " " + session.getMail().count());

        for (int i = 0; i < session.getMail().list().length; i++)
        {
            int index = i + 1;
            MailBean mailbean = session.getMail().get(i);

            if (!mailbean.isDeleted())
            {
            	session.getWriter().println(String.valueOf(index) + " " + mailbean.getName());
                getLog().finer(String.valueOf(index) + " " + mailbean.getName());
            }
        }

        session.getWriter().println(TERMINATOR);
        getLog().finer(TERMINATOR);
    }

    /**
     * reload the mailbox, dropping deletion marks
     */
    private void doRSET()
    {
        if (session.getState() != TRANSACTION)
        {
        	session.getWriter().println(ERROR + ERROR_NOT_USE_HERE);
            getLog().finer(ERROR + ERROR_NOT_USE_HERE);
            return;
        }

        try
        {
            // Reloading through initMailbox replaces the session's mailbox with the one the user
            // bean returns now and sets the last-accessed number back to 0.
            initMailbox();
            session.getWriter().println(OK + " Maildrop has " + session.getMail().count() + " messages (" + session.getMail().size() + "bytes)");
            getLog().finer(OK + " Maildrop has " + session.getMail().count() + " messages (" + session.getMail().size() + "bytes)");
        }
        catch (IOException ioe)
        {
        	session.getWriter().println(ERROR + " " + ioe.getMessage());
            getLog().finer(ERROR + " " + ioe.getMessage());
        }
    }

    /**
     * DELE: mark a mail for deletion
     * @param argument  mail number
     */
    private void doDELE(String argument)
    {
        if (session.getState() != TRANSACTION)
        {
        	session.getWriter().println(ERROR + ERROR_NOT_USE_HERE);
            getLog().finer(ERROR + ERROR_NOT_USE_HERE);
            return;
        }

        // Unlike LIST, DELE needs a number: a missing or unparseable argument is a syntax error.
        if (argument == null)
        {
        	session.getWriter().println(ERROR + ERROR_SYNTAX);
            getLog().finer(ERROR + ERROR_SYNTAX);
            return;
        }

        try
        {
            int index = Integer.parseInt(argument);
            MailBean mailbean = session.getMail().get(index - 1);

            // A second DELE of the same message is refused, so a message is never marked twice.
            if (mailbean.isDeleted())
            {
            	session.getWriter().println(ERROR + ERROR_ALREADY_DELETED);
                getLog().finer(ERROR + ERROR_ALREADY_DELETED);
                return;
            }

            // Only the mark is set here; the mailbox's remove is called later, by QUIT.
            session.getMail().setDeleted(index - 1, true);

            // The deleted number becomes the one that LAST reports.
            session.setLastAccessMail(index);

            session.getWriter().println(OK + " Message " + index + " marked for deletion");
            getLog().finer(OK + " Message " + index + " marked for deletion");
        }
        catch (NumberFormatException nfe)
        {
        	session.getWriter().println(ERROR + ERROR_SYNTAX);
            getLog().finer(ERROR + ERROR_SYNTAX);
        }
        catch (ArrayIndexOutOfBoundsException aioobe)
        {
        	session.getWriter().println(ERROR + ERROR_OUT_OF_RANGE);
            getLog().finer(ERROR + ERROR_OUT_OF_RANGE);
        }
    }

    /**
     * NOOP: report the mailbox state
     */
    private void doNOOP()
    {
        if (session.getState() != TRANSACTION)
        {
        	session.getWriter().println(ERROR + ERROR_NOT_USE_HERE);
            getLog().finer(ERROR + ERROR_NOT_USE_HERE);
            return;
        }

        // In the transaction state NOOP replies with the same maildrop summary as a successful
        // login.
        session.getWriter().println(OK + " Maildrop has " + session.getMail().count() + " messages (" + session.getMail().size() + "bytes)");
        getLog().finer(OK + " Maildrop has " + session.getMail().count() + " messages (" + session.getMail().size() + "bytes)");
    }

    /**
     * LAST: number of the last accessed mail
     */
    private void doLAST()
    {
        if (session.getState() != TRANSACTION)
        {
        	session.getWriter().println(ERROR + ERROR_NOT_USE_HERE);
            getLog().finer(ERROR + ERROR_NOT_USE_HERE);
            return;
        }

        // Reports the number set most recently by DELE, RETR or TOP, or 0 after login or RSET.
        session.getWriter().println(OK + " " + session.getLastAccessMail());
        getLog().finer(OK + " " + session.getLastAccessMail());
    }

    /**
     * RETR: send a whole mail
     * @param argument  mail number
     */
    private void doRETR(String argument)
    {
        // Declared before the checks so that the finally block can close them on every path.
        Reader reader = null;
        BufferedReader in = null;

        if (session.getState() != TRANSACTION)
        {
        	session.getWriter().println(ERROR + ERROR_NOT_USE_HERE);
            getLog().finer(ERROR + ERROR_NOT_USE_HERE);
            return;
        }

        if (argument == null)
        {
        	session.getWriter().println(ERROR + ERROR_SYNTAX);
            getLog().finer(ERROR + ERROR_SYNTAX);
            return;
        }

        try
        {
            int index = Integer.parseInt(argument);

            MailBean mailbean = session.getMail().get(index - 1);

            if (!mailbean.isDeleted())
            {
                reader = mailbean.getReader();
            	in = new BufferedReader(reader);
            	// The size in the +OK line comes from the mail bean and does not count the dots
            	// that are doubled below.
            	session.getWriter().println(OK + " " + mailbean.size() + "bytes");
                String line = null;

                // A leading dot is doubled, so that no line of the message reads as the terminator.
                while ((line = in.readLine()) != null)
                {
                	// Example: a line .x is sent as ..x, and a line holding only a dot is sent as
                	// two dots, so the lone dot after the loop is the only terminator.
                	session.getWriter().println(line.startsWith(TERMINATOR) ? TERMINATOR + line : line);
                }
                
                session.getWriter().println(TERMINATOR);
                getLog().finer(TERMINATOR);
                // The last-accessed number is updated only after the whole message was sent.
                session.setLastAccessMail(index);

                // A RenewalMailBean is marked as read once it has been sent; other bean types
                // carry no such mark here.
                if (mailbean instanceof RenewalMailBean)
                {
                    RenewalMailBean rmb = (RenewalMailBean) mailbean;
                    rmb.setReadedMail(true);
                }
            }
            else
            {
            	session.getWriter().println(ERROR + ERROR_MESSAGE_DELETED);
                getLog().finer(ERROR + ERROR_MESSAGE_DELETED);
            }

            return;
        }
        catch (NumberFormatException nfe)
        {
        	session.getWriter().println(ERROR + ERROR_SYNTAX);
            getLog().finer(ERROR + ERROR_SYNTAX);
        }
        catch (ArrayIndexOutOfBoundsException aioobe)
        {
        	session.getWriter().println(ERROR + ERROR_OUT_OF_RANGE);
            getLog().finer(ERROR + ERROR_OUT_OF_RANGE);
        }
        catch (FileNotFoundException notFound)
        {
        	session.getWriter().println(ERROR + ERROR_NO_SUCH);
            getLog().finer(ERROR + ERROR_NO_SUCH);
        }
        catch (IOException ioe)
        {
        	session.getWriter().println(ERROR + " " + ioe.getMessage());
            getLog().finer(ERROR + " " + ioe.getMessage());
        }
        finally
        {
            try
            {
                // Both readers are closed after success and after an exception in the middle of a
                // message. An IOException while closing is ignored, so it cannot replace the reply
                // already sent.
                if (reader != null)
                {
                    reader.close();
                }

                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException ioe)
            {}

            reader = null;
            in = null;
        }
    }

    /**
     * TOP: send the headers and the first lines of the body
     * @param argument1  mail number
     * @param argument2  number of body lines
     */
    private void doTOP(String argument1, String argument2)
    {
        Reader reader = null;
        BufferedReader in = null;

        if (session.getState() != TRANSACTION)
        {
        	session.getWriter().println(ERROR + ERROR_NOT_USE_HERE);
            getLog().finer(ERROR + ERROR_NOT_USE_HERE);
            return;
        }

        if ((argument1 == null) || (argument2 == null))
        {
        	session.getWriter().println(ERROR + ERROR_SYNTAX);
            getLog().finer(ERROR + ERROR_SYNTAX);
            return;
        }

        try
        {
            // Both numbers must parse; a bad one is a syntax error.
            int index = Integer.parseInt(argument1);

            int lines = Integer.parseInt(argument2);

            // line counts the body lines sent so far. inBody turns true at the first empty line,
            // which separates the headers from the body.
            int line = 0;

            boolean inBody = false;

            MailBean mailbean = session.getMail().get(index - 1);

            if (!mailbean.isDeleted())
            {
                reader = mailbean.getReader();
            	in = new BufferedReader(reader);
            	session.getWriter().println(OK + " " + mailbean.size() + "bytes");
                String inputString = null;

                while ((inputString = in.readLine()) != null)
                {
                    // The empty separator line itself is not counted; only lines after it raise
                    // the counter. All header lines are always sent.
                    if (inBody)
                    {
                        line++;
                    }
                    else if (inputString.equals(""))
                    {
                        inBody = true;
                    }

                    session.getWriter().println(inputString.startsWith(TERMINATOR) ? TERMINATOR + inputString : inputString);
                    getLog().finer(inputString);

                    if (inBody && lines <= line)
                    {
                        break;
                    }
                }
                
                // The terminator is sent whether the loop stopped early or the message ran out.
                session.getWriter().println(TERMINATOR);
                getLog().finer(TERMINATOR);
                session.setLastAccessMail(index);
            }
            else
            {
            	session.getWriter().println(ERROR + ERROR_MESSAGE_DELETED);
                getLog().finer(ERROR + ERROR_MESSAGE_DELETED);
            }

            return;
        }
        catch (NumberFormatException nfe)
        {
        	session.getWriter().println(ERROR + ERROR_SYNTAX);
            getLog().finer(ERROR + ERROR_SYNTAX);
        }
        catch (ArrayIndexOutOfBoundsException aioobe)
        {
        	session.getWriter().println(ERROR + ERROR_OUT_OF_RANGE);
            getLog().finer(ERROR + ERROR_OUT_OF_RANGE);
        }
        catch (FileNotFoundException notFound)
        {
        	session.getWriter().println(ERROR + ERROR_NO_SUCH);
            getLog().finer(ERROR + ERROR_NO_SUCH);
        }
        catch (IOException ioe)
        {
        	session.getWriter().println(ERROR + " " + ioe.getMessage());
            getLog().finer(ERROR + " " + ioe.getMessage());
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }

                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException ioe)
            {}

            reader = null;
            in = null;
        }
    }

    /**
     * pop3 세션 닫기
     */
    private void doQUIT()
    {
        // Only an authenticated session applies its changes; QUIT before login just sends the
        // goodbye line.
        if (session.getState() == TRANSACTION)
        {
            /*
             * 바뀐 mail을 적용
             */
            try
            {
            	// If remove fails, the client gets an error instead of the goodbye line, but
            	// parseCommand still ends the connection.
            	session.getMail().remove();
            }
            catch (IOException ioe)
            {
            	session.getWriter().println(ERROR + ERROR_NOT_REMOVE + " " + ioe.getMessage());
                getLog().finer(ERROR + ERROR_NOT_REMOVE + " " + ioe.getMessage());
                return;
            }
        }

        session.getWriter().println(OK + EXIT_BANNER);
        getLog().finer(OK + EXIT_BANNER);
    }

    /**
     * 정의되지 않는 명령어 수신 메세지
     */
    private void doUnknownCommand()
    {
    	// Also used for blank lines; it never changes the session state.
    	session.getWriter().println(ERROR + ERROR_INVALID_COMMAND);
    }
}
