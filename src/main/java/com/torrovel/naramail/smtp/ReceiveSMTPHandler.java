package com.torrovel.naramail.smtp;

import com.torrovel.naramail.driver.AuthManager;
import com.torrovel.naramail.driver.UserBean;
import com.torrovel.naramail.inject.InjectWriter;
import com.torrovel.naramail.mailet.InternetMailAddress;
import com.torrovel.naramail.mailet.SMTPConstants;
import com.torrovel.naramail.queue.MailQueue;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.naramail.util.Base64;
import com.torrovel.naramail.util.RFC822;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.ParseException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.logging.Logger;

/**
 * smtp to injector.
 */
public class ReceiveSMTPHandler implements SMTPConstants, Runnable
{

    /**
     * Stored software banner.
     */
    private static String softwareBanner;

    /**
     * log.
     */
    private Logger log;

    /**
     * naramail environment.
     */
    private NaramailEnvironment environment;

    /**
     * mail queue.
     */
    private MailQueue mailQueue;

    /**
     * receive state information.
     */
    private ReceiveState state;

    /**
     * receive session information.
     */
    private ReceiveSession session;

    public ReceiveSMTPHandler(
            Logger log,
            NaramailEnvironment environment,
            MailQueue mailQueue,
            ReceiveState state,
            Socket socket
            )
    {
        this.log = log;
        this.environment = environment;
        this.mailQueue = mailQueue;
        this.state = state;
        session = new ReceiveSession(socket);
    }

    private boolean init()
    {
        try
        {
            session.initConnection();
            session.getSocket().setSoTimeout(state.getTimeout());
            if( softwareBanner == null )
            {
                softwareBanner = new StringBuffer(" ")
                    .append(environment.getName())
                    .append(" ESMTP ")
                    .toString();
            }
        }
        catch(IOException ioe)
        {
            getLog().info(new StringBuffer(String.valueOf(session.getName()))
                    .append("unable to initialize: ")
                    .append(ioe)
                    .toString()
                    );
            return false;
        }
        return true;
    }

    public void run()
    {
        try
        {
            if( init() )
            {
                receive();
            }
        }
        catch(InterruptedIOException iioe)
        {
            getLog().fine(new StringBuffer(String.valueOf(session.getName()))
                    .append("interrupted:")
                    .append(iioe)
                    .toString()
                    );
        }
        catch(IOException ioe)
        {
            getLog().fine(new StringBuffer(String.valueOf(session.getName()))
                    .append("network trouble:")
                    .append(ioe)
                    .toString()
                    );
        }
        finally
        {
            session.close();
        }
    }

    /**
     * receive mails from the client.
     */
    private void receive()
        throws IOException, InterruptedIOException
    {
        if( checkSpammer(session.getRemoteIP()) )
        {
            session.getWriter().println("550 Access denied");
            getLog().finer(new StringBuffer(String.valueOf(session.getName()))
                    .append("invalid user: spammer ip")
                    .toString());
            return;
        }
        showServerInformation();
        while(parseCommand(session.getReader().readLine()));
    }

    /**
     * judge spam ip.
     * @param ip
     * @return boolean true is spammer.
     */
    private boolean checkSpammer(String ip)
    {
        if( ip != null && state.getSpamFilter().isUse() )
        {
            try
            {
                return state.getSpamFilter().matchIP(ip);
            }
            catch(IOException ioe)
            {
                getLog().info(new StringBuffer(String.valueOf(session.getName()))
                        .append("unable to read the spamfile: ")
                        .append(ioe)
                        .toString());
            }
        }
        return false;
    }

    /**
     * judge spam user.
     * @param senderAddress
     * @return boolean true is spammer.
     */
    private boolean checkSpammer(InternetMailAddress senderAddress)
    {
        if( senderAddress != null && state.getSpamFilter().isUse() )
        {
            try
            {
                return state.getSpamFilter().matchUser(senderAddress);
            }
            catch(IOException ioe)
            {
                getLog().info(new StringBuffer(String.valueOf(session.getName()))
                        .append("unable to read the spamfile: ")
                        .append(ioe)
                        .toString());
            }
        }
        return false;
    }

    /**
     * inform server status information. 
     * @throws IOException
     */
    private void showServerInformation()
        throws IOException
    {
        session.getWriter().println(new StringBuffer("220")
                .append(softwareBanner)
                .append(" service ready.")
                .append(" ")
                .append(RFC822.toStringDateFormat(new Date()))
                .toString());
        getLog().finer(new StringBuffer("220")
                .append(softwareBanner)
                .append(" service ready.")
                .append(" ")
                .append(RFC822.toStringDateFormat(new Date()))
                .toString());
    }

    /**
     * return log.
     * @return
     */
    private Logger getLog()
    {
        return log;
    }

    /**
     * reset receive session state variable.
     */
    private void resetState()
    {
        session.clear();
    }

    /**
     * parce command.
     * @param commandRaw
     */
    private boolean parseCommand(String commandRaw)
        throws InterruptedIOException, IOException
    {
        // AUTH carries credentials: it is logged masked, like the passwords that answer its 334
        getLog().finer(commandRaw != null && commandRaw.trim().toUpperCase().startsWith("AUTH ")
                ? "AUTH *****" : commandRaw);
        if( commandRaw == null )
        {
            return false;
        }

        String command = commandRaw.trim();
        String argument = null;
        int i = -1;
        if( (i = command.indexOf(" ")) != -1 )
        {
            argument = command.substring( i + " ".length() );
            command = command.substring(0, i);
            argument = argument.trim();
        }

        if( command.equalsIgnoreCase("HELO") )
        {
            doHELO(command, argument);
        }
        else if( command.equalsIgnoreCase("EHLO") )
        {
            doEHLO(command, argument);
        }
        else if( command.equalsIgnoreCase("AUTH") )
        {
            doAUTH(command, argument);
        }
        else if( command.equalsIgnoreCase("MAIL") )
        {
            doMAIL(command, argument);
        }
        else if( command.equalsIgnoreCase("RCPT") )
        {
            doRCPT(command, argument);
        }
        else if( command.equalsIgnoreCase("DATA") )
        {
            doDATA(command, argument);
        }
        else if( command.equalsIgnoreCase("NOOP") )
        {
            doNOOP(command, argument);
        }
        else if( command.equalsIgnoreCase("RSET") )
        {
            doRSET(command, argument);
        }
        else if( command.equalsIgnoreCase("QUIT") )
        {
            doQUIT(command, argument);
        }
        else
        {
            doUnknownCommand(command, argument);
        }

        return !command.equalsIgnoreCase("QUIT");
    }

    private void doHELO(String command, String argument)
    {
        if( session.isPassHelo() )
        {
            session.getWriter().println(new StringBuffer("250 ")
                    .append(environment.getDomainList().getDomain())
                    .append(" Duplicate HELO/EHLO")
                    .toString());
            getLog().finer(new StringBuffer("250 ")
                    .append(environment.getDomainList().getDomain())
                    .append(" Duplicate HELO/EHLO")
                    .toString());
            return;
        }

        if( argument == null )
        {
            session.getWriter().println("501 domain address required");
            getLog().finer("501 domain address required");
            return;
        }

        int i = -1;
        if( (i = argument.indexOf(" ")) != -1 )
        {
            argument = argument.substring(0, i);
        }

        session.getWriter().println(new StringBuffer("250 ")
                .append(environment.getDomainList().getDomain())
                .append(" Hello ")
                .append(argument)
                .append(" (")
                .append(session.getRemoteHostName())
                .append(" [")
                .append(session.getRemoteIP())
                .append("])")
                .toString());
        getLog().finer(new StringBuffer("250 ")
                .append(environment.getDomainList().getDomain())
                .append(" Hello ")
                .append(argument)
                .append(" (")
                .append(session.getRemoteHostName())
                .append(" [")
                .append(session.getRemoteIP())
                .append("])")
                .toString());

        session.setHostName(argument);
    }

    private void doEHLO(String command, String argument)
    {
        if( session.isPassHelo() )
        {
            session.getWriter().println(new StringBuffer("250 ")
                    .append(environment.getDomainList().getDomain())
                    .append(" Duplicate HELO/EHLO")
                    .toString());
            getLog().finer(new StringBuffer("250 ")
                    .append(environment.getDomainList().getDomain())
                    .append(" Duplicate HELO/EHLO")
                    .toString());
            return;
        }

        if( argument == null )
        {
            session.getWriter().println("501 domain address required");
            getLog().finer("501 domain address required");
            return;
        }

        int i = -1;
        if( (i = argument.indexOf(" ")) != -1 )
        {
            argument = argument.substring(0, i);
        }

        if( state.getRelay().isAuth() )
        {
            session.getWriter().println(new StringBuffer("250-")
                    .append(environment.getDomainList().getDomain())
                    .append(" Hello ")
                    .append(argument)
                    .append(" (")
                    .append(session.getRemoteHostName())
                    .append(" [")
                    .append(session.getRemoteIP())
                    .append("])")
                    .toString());
                getLog().finer(new StringBuffer("250-")
                    .append(environment.getDomainList().getDomain())
                    .append(" Hello ")
                    .append(argument)
                    .append(" (")
                    .append(session.getRemoteHostName())
                    .append(" [")
                    .append(session.getRemoteIP())
                    .append("])")
                    .toString());
            session.getWriter().println("250 AUTH LOGIN PLAIN");
            getLog().finer("250 AUTH LOGIN PLAIN");
        }
        else
        {
            session.getWriter().println(new StringBuffer("250 ")
                    .append(environment.getDomainList().getDomain())
                    .append(" Hello ")
                    .append(argument)
                    .append(" (")
                    .append(session.getRemoteHostName())
                    .append(" [")
                    .append(session.getRemoteIP())
                    .append("])")
                    .toString());
            getLog().finer(new StringBuffer("250 ")
                    .append(environment.getDomainList().getDomain())
                    .append(" Hello ")
                    .append(argument)
                    .append(" (")
                    .append(session.getRemoteHostName())
                    .append(" [")
                    .append(session.getRemoteIP())
                    .append("])")
                    .toString());
        }

        session.setHostName(argument);
    }

    private void doAUTH(String command, String argument)
        throws InterruptedIOException, IOException
    {
        if( !state.getRelay().isAuth() )
        {
            doUnknownCommand(command, argument);
            return;
        }
        if( session.isPassAuth() )
        {
            session.getWriter().println("503 User already authenticated");
            getLog().finer("503 User already authenticated");
            return;
        }

        if( argument == null )
        {
            session.getWriter().println("501 Syntax error in arguments");
            getLog().finer("501 Syntax error in arguments");
            return;
        }

        Base64 base64 = new Base64();
        if( argument.toUpperCase().startsWith("LOGIN") )
        {
            //LOGIN
            argument = argument.substring( "LOGIN".length() ).trim();

            String username = null;
            String password = null;

            if( argument.equals("") )
            {
                session.getWriter().println("334 VXNlcm5hbWU6");
                getLog().finer("334 VXNlcm5hbWU6");
                username = session.getReader().readLine();
                getLog().finer(username);
                if( username == null )
                {
                    throw new IOException("auth username is null");
                }
                username = username.trim();
            }
            else
            {
                username = argument;
            }
            session.getWriter().println("334 UGFzc3dvcmQ6");
            getLog().finer("334 UGFzc3dvcmQ6");
            password = session.getReader().readLine();
            getLog().finer("*****");
            if( password == null )
            {
                throw new IOException("auth password is null");
            }
            password = password.trim();

            username = base64.decode(username).trim();
            password = base64.decode(password).trim();

            UserBean userbean = environment.getUser().get(username);

            if( userbean != null && userbean.comparePassword(password) )
            {
                session.setAuthUserName( username );
                session.getWriter().println("235 OK");
                getLog().finer("235 OK");
            }
            else
            {
                session.getWriter().println("535 authentication failed");
                getLog().finer("535 authentication failed");
            }
        }
        else if( argument.toUpperCase().startsWith("PLAIN") )
        {
            //PLAIN
            final String DELIMITER_PLAIN = "\u0000";

            argument = argument.substring( "PLAIN".length() ).trim();

            String userPass = null;

            String username = null;
            String password = null;

            if( argument.equals("") )
            {
                session.getWriter().println("334 input base64 encoded username, password");
                getLog().finer("334 input base64 encoded username, password");
                userPass = session.getReader().readLine();
                getLog().finer("*****");
                if( userPass == null )
                {
                    throw new IOException("auth password is null");
                }
                userPass = userPass.trim();
            }
            else
            {
                userPass = argument;
            }

            userPass = base64.decode(userPass).trim();

            // [authorization id] NUL user name NUL password: the user name is the part before the last NUL
            int i = -1;
            if( (i = userPass.lastIndexOf(DELIMITER_PLAIN)) == -1 )
            {
                session.getWriter().println("535 authentication failed");
                getLog().finer("535 authentication failed");
                return;
            }
            username = userPass.substring( userPass.lastIndexOf(DELIMITER_PLAIN, i - 1) + 1, i );
            password = userPass.substring( i + DELIMITER_PLAIN.length() );

            UserBean userbean = environment.getUser().get(username);

            if( userbean != null && userbean.comparePassword(password) )
            {
                session.setAuthUserName( username );
                session.getWriter().println("235 OK");
                getLog().finer("235 OK");
            }
            else
            {
                session.getWriter().println("535 authentication failed");
                getLog().finer("535 authentication failed");
            }
        }
        else
        {
            session.getWriter().println("504 Invalid authentication type");
            getLog().finer("504 Invalid authentication type");
        }
    }

    private void doMAIL(String command, String argument)
    {
        if( session.isPassMailFrom() )
        {
            session.getWriter().println("503 Sender already specified");
            getLog().finer("503 Sender already specified");
            return;
        }

        if( argument != null && argument.toUpperCase().startsWith("FROM") )
        {
            argument = argument.substring( "FROM".length() ).trim();

            if( !argument.startsWith(":") )
            {
                session.getWriter().println("501 Syntax error in arguments");
                getLog().finer("501 Syntax error in arguments");
                return;
            }

            // smtp option? ignore it.

            try
            {
                InternetMailAddress senderAddress
                    = extractMailAddress(argument.substring(":".length()).trim());

                if( checkSpammer(senderAddress) )
                {
                    session.getWriter().println("550 Access denied");
                    getLog().finer("550 Access denied");
                    return;
                }

                session.setSenderAddress( senderAddress );
                session.getWriter().println("250 OK");
                getLog().finer("250 OK");
            }
            catch(IllegalArgumentException iae)
            {
                session.getWriter().println("501 Syntax error in arguments");
                getLog().finer("501 Syntax error in arguments");
            }
            catch(ParseException pe)
            {
                session.getWriter().println("501 Syntax error in arguments");
                getLog().finer("501 Syntax error in arguments");
            }
        }
        else
        {
            session.getWriter().println("501 Syntax error in arguments");
            getLog().finer("501 Syntax error in arguments");
        }
    }

    private InternetMailAddress extractMailAddress(String mailAddressStr)
        throws IllegalArgumentException, ParseException
    {
        // "<addr>"
        if( mailAddressStr.indexOf("<") != -1
                && mailAddressStr.indexOf(">") != -1 )
        {
            try
            {
                mailAddressStr = mailAddressStr.substring(
                        mailAddressStr.indexOf("<") + 1,
                        mailAddressStr.lastIndexOf(">")
                );
            }
            catch(IndexOutOfBoundsException ioobe)
            {

                throw new IllegalArgumentException(new StringBuffer("trouble address format\n")
                        .append(ExceUtil.print(ioobe))
                        .toString());
            }
        }

        return new InternetMailAddress(mailAddressStr);
    }

    private void doRCPT(String command, String argument)
    {
        if( !session.isPassMailFrom() )
        {
            session.getWriter().println("503 Bad Sequence of commands");
            getLog().finer("503 Bad Sequence of commands");
            return;
        }

        if( argument != null && argument.toUpperCase().startsWith("TO") )
        {
            argument = argument.substring( "TO".length() ).trim();

            if( !argument.startsWith(":") )
            {
                session.getWriter().println("501 Syntax error in arguments");
                getLog().finer("501 Syntax error in arguments");
                return;
            }

            // smtp option? ignore it.
            if( session.getRecipientList().size() >= 100 )
            {
                session.getWriter().println("552 Too many recipient (max=100)");
                getLog().finer("552 Too many recipient (max=100)");
                return;
            }

            try
            {
                InternetMailAddress recipientAddress
                    = extractMailAddress(argument.substring(":".length()).trim());

                if( environment.getDomainList()
                        .isLocalHost(recipientAddress.getHost().toLowerCase()) )
                {
                    String username = null;
                    if( environment.getDomainList().isMultiDomain() )
                    {
                        recipientAddress.setHost(
                                environment.getDomainList()
                                    .getLocalDomain(
                                            recipientAddress.getHost().toLowerCase()
                                            )
                                );
                        username = recipientAddress.toString(); 
                    }
                    else
                    {
                        username = recipientAddress.getUser();
                    }
                    if( !environment.getUser().exists(username) )
                    {
                        session.getWriter().println(new StringBuffer("550 Unknown user ")
                                .append(username)
                                .toString());
                        getLog().finer(new StringBuffer("550 Unknown user ")
                                .append(username)
                                .toString());
                        return;
                    }
                }
                else
                {
                    if( !isRelayPermission() )
                    {
                        if( session.isPassAuth() )
                        {
                            if( state.getRelay().isVerify() )
                            {
                                // with several domains a user logs in with the full address
                                if( !session.getAuthUserName().equals(
                                            environment.getDomainList().isMultiDomain()
                                                ? session.getSenderAddress().toString()
                                                : session.getSenderAddress().getUser()
                                            )
                                    || !environment.getDomainList()
                                            .isLocalHost(
                                                    session.getSenderAddress().getHost().toLowerCase()
                                                    ))
                                {
                                    session.getWriter().println("503 Incorrect Authentication for Specified Email Address");
                                    getLog().finer("503 Incorrect Authentication for Specified Email Address");
                                    return;
                                }
                            }
                        }
                        else if( authPopBeforeSmtp() )
                        {
                            // relay allowed by POP before SMTP
                        }
                        else if( state.getRelay().isAuth() )
                        {
                            session.getWriter().println("530 Authentication Required");
                            getLog().finer("530 Authentication Required");
                            return;
                        }
                        else
                        {
                            session.getWriter().println("551 relaying denied");
                            getLog().finer("551 relaying denied");
                            return;
                        }
                    }
                }

                session.setRecipient( recipientAddress.toString() );
                session.getWriter().println("250 OK");
                getLog().finer("250 OK");
            }
            catch(IllegalArgumentException iae)
            {
                session.getWriter().println("501 Syntax error in arguments");
                getLog().finer("501 Syntax error in arguments");
            }
            catch(ParseException pe)
            {
                session.getWriter().println("501 Syntax error in arguments");
                getLog().finer("501 Syntax error in arguments");
            }
            catch(IOException ioe)
            {
                session.getWriter().println(new StringBuffer("451 ")
                        .append(ioe.getMessage())
                        .toString());
                getLog().finer(new StringBuffer("451 ")
                        .append(ioe.getMessage())
                        .toString());
            }
        }
        else
        {
            session.getWriter().println("501 Syntax error in arguments");
            getLog().finer("501 Syntax error in arguments");
        }
    }

    private boolean authPopBeforeSmtp()
    {
        boolean auth = false;
        AuthManager authManager = environment.getAuthManager();
        if( authManager != null )
        {
            try
            {
                auth = authManager.exists( session.getRemoteIP() );
            }
            catch(IOException ioe)
            {
                getLog().finer(new StringBuffer("POP before SMTP error [EXISTS]: ")
                            .append(ioe.getMessage())
                            .toString()
                            );
            }
        }
        return auth;
    }

    /**
     * data command.
     * @param command
     * @param argument
     * @throws InterruptedIOException
     * @throws IOException
     */
    private void doDATA(String command, String argument)
        throws InterruptedIOException, IOException
    {
        if( !session.isPassRcptTo() )
        {
            session.getWriter().println("503 Bad Sequence of commands");
            getLog().finer("503 Bad Sequence of commands");
            return;
        }

        session.getWriter().println("354 OK input data ending with <CRLF>.<CRLF>");
        getLog().finer("354 OK input data ending with <CRLF>.<CRLF>");

        try
        {
            inject();
        }
        catch(TooBigIOException tbioe)
        {
            session.getWriter().println(new StringBuffer("552 ")
                    .append(tbioe.getMessage())
                    .toString());
            getLog().finer(new StringBuffer("552 ")
                    .append(tbioe.getMessage())
                    .toString());
            throw tbioe;
        }
        catch(IOException ioe)
        {
            session.getWriter().println(new StringBuffer("451 ")
                    .append(ioe.getMessage())
                    .toString());
            getLog().finer(new StringBuffer("451 ")
                    .append(ioe.getMessage())
                    .toString());
            throw ioe;
        }

        resetState();
        session.getWriter().println("250 OK");
        getLog().finer("250 OK");
    }

    /**
     * inject mail to Injector.
     * @return
     * @throws IOException
     */
    private String inject()
        throws TooBigIOException, IOException
    {
        InjectWriter inject = new InjectWriter( state.getInjectState() );

        TooBigIOException tooBigIOException = null;
        String line = null;

        try
        {
            inject.open();
            inject.init(session.getSenderAddress().toString(), session.getRecipientList());
            do
            {
                line = session.getReader().readLine();
                if( line == null )
                {
                    throw new IOException("received null from client.");
                }
                if( !line.equals(".") )
                {
                    if( tooBigIOException == null )
                    {
                        try
                        {
                            if( line.startsWith("..") )
                            {
                                inject.write( new StringBuffer(line.substring( 1 ))
                                        .append("\r\n")
                                        .toString());
                            }
                            else
                            {
                                inject.write( new StringBuffer(line)
                                        .append("\r\n")
                                        .toString());
                            }
                        }
                        catch(TooBigIOException tbioe)
                        {
                            inject.clean();
                            tooBigIOException = tbioe;
                        }
                    }
                }
            }
            while ( !line.equals(".") );
        }
        catch(IOException ioe)
        {
            inject.clean();
            throw ioe;
        }
        finally
        {
            inject.close();
        }
        if( tooBigIOException != null )
        {
            throw tooBigIOException;
        }
        return inject.getFileName();
    }

    private void doNOOP(String command, String argument)
    {
        session.getWriter().println("250 OK");
    }

    private void doRSET(String command, String argument)
    {
        resetState();
        session.getWriter().println("250 OK");
    }

    private void doQUIT(String command, String argument)
    {
        session.getWriter().println(new StringBuffer("221")
                .append(softwareBanner)
                .append(" closing session.")
                .toString());
    }

    private void doUnknownCommand(String command, String argument)
    {
        session.getWriter().println("500 Invalid command");
    }

    /**
     * remote host has relay permission.
     * @return
     */
    private boolean isRelayPermission()
    {
        if( state.getRelay().isRelayAll() || isLocalRemoteHost() )
        {
            return true;
        }
        else if( state.getRelay().isRelayNone() )
        {
            return false;
        }
        else if( state.getRelay().isRelaySelect() )
        {
            try
            {
                return state.getRelay().match(session.getRemoteIP());
            }
            catch(IOException ioe)
            {
                getLog().info(new StringBuffer("unable to open relay file: ")
                        .append(ioe)
                        .toString());
            }
        }

        return false;
    }

    /**
     * remote host name is a local host and resolves back to the remote address.
     * @return
     */
    private boolean isLocalRemoteHost()
    {
        String hostName = session.getRemoteHostName();
        if( hostName == null || !environment.getDomainList().isLocalHost( hostName ) )
        {
            return false;
        }
        try
        {
            InetAddress remote = session.getSocket().getInetAddress();
            InetAddress[] addresses = InetAddress.getAllByName( hostName );
            for( int i = 0; i < addresses.length; i++ )
            {
                if( addresses[i].equals( remote ) )
                {
                    return true;
                }
            }
        }
        catch(UnknownHostException uhe)
        {
            getLog().finer(new StringBuffer("unable to resolve host name: ")
                    .append(uhe)
                    .toString());
        }
        return false;
    }

}
