package com.torrovel.naramail.pop3;

import com.torrovel.io.InternetPrintWriter;
import com.torrovel.naramail.driver.Mail;
import com.torrovel.naramail.driver.UserBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * pop3 session information.
 */
public class POP3Session
{
    /**
     * accepted socket from pop3 client.
     */
    private Socket socket;

    /** client's input stream */
    private BufferedReader in;

    /** output stream that is connected to client's input stream. */
    private InternetPrintWriter out;

    /** AUTHENTICATION_READY, AUTHENTICATION_USERSET or TRANSACTION of POP3Handler. */
    private int state;

    /** user name given by USER/APOP. */
    private String userName;

    /** user information of the user name. */
    private UserBean userBean;

    /** mailbox of the authenticated user. */
    private Mail mail;

    /**
     * last accessed mail and remote address.
     * @see com.torrovel.naramail.pop3.POP3UserInformation
     */
    private POP3UserInformation userInformation = new POP3UserInformation();

    /** time stamp of the greeting. APOP digest uses it. */
    private long accessTime;

    /** remote host name. */
    private String name;

    public POP3Session(Socket socket)
    {
        this.socket = socket;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Must run before getReader, getWriter, getRemoteIP or getAccessTime give anything but null or
     * 0.
     */
    public void initConnection()
        throws IOException
    {
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // The reader uses the platform charset; true makes every println flush, so each reply
        // leaves at once, ended by CRLF.
        out = new InternetPrintWriter(socket.getOutputStream(), true);
        userInformation.setRemoteIP(socket.getInetAddress().getHostAddress());
        // getHostName may do a reverse lookup and gives the address text when none is found.
        userInformation.setRemoteHost(socket.getInetAddress().getHostName());
        // Taken when the connection opens, before the greeting, whose time stamp the APOP digest
        // uses.
        accessTime = System.currentTimeMillis();
        // Set after the remote host is known, giving a name such as "[mail.example.com]".
        setName(new StringBuffer("[")
                .append(getRemoteHostName())
                .append("]")
                .toString());
    }

    /**
     * return socket object.
     * @return
     */
    public Socket getSocket()
    {
        return socket;
    }

    /**
     * return receive reader.
     * @return
     */
    public BufferedReader getReader()
    {
        return in;
    }

    /**
     * return send writer.
     * @return
     */
    public InternetPrintWriter getWriter()
    {
        return out;
    }

    /**
     * May be called again: the fields are null after the first call, so later calls do nothing.
     */
    public void close()
    {
        closeSocket();
    }

    private void closeSocket()
    {
        try
        {
            // An IOException from an earlier close skips the later ones; the fields are nulled
            // either way.
            if( in != null )
            {
                in.close();
            }
            if( out != null )
            {
                out.close();
            }
            if( socket != null )
            {
                socket.close();
            }
        }
        catch(IOException ioe)
        {
            //ignore.
        }
        in = null;
        out = null;
        socket = null;
    }

    public String getRemoteIP()
    {
        return userInformation.getRemoteIP();
    }

    public String getRemoteHostName()
    {
        return userInformation.getRemoteHost();
    }

    /**
     * return the time stamp of the greeting.
     * @return
     */
    public long getAccessTime()
    {
        return accessTime;
    }

    /**
     * set pop3 state at session.
     * @param state
     */
    public void setState(int state)
    {
        this.state = state;
    }

    /**
     * return pop3 state.
     * @return
     */
    public int getState()
    {
        return state;
    }

    /**
     * set USER/APOP user name at session.
     * @param userName
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * return registered user name.
     * @return
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * set user information at session.
     * @param userBean
     */
    public void setUserBean(UserBean userBean)
    {
        this.userBean = userBean;
    }

    /**
     * return registered user information.
     * @return
     */
    public UserBean getUserBean()
    {
        return userBean;
    }

    /**
     * set mailbox at session.
     * @param mail
     */
    public void setMail(Mail mail)
    {
        this.mail = mail;
    }

    /**
     * return registered mailbox.
     * @return
     */
    public Mail getMail()
    {
        return mail;
    }

    /**
     * set last accessed mail number.
     * @param lastAccessMail
     */
    public void setLastAccessMail(int lastAccessMail)
    {
        userInformation.setLastAccessMail(lastAccessMail);
    }

    /**
     * return last accessed mail number.
     * @return
     */
    public int getLastAccessMail()
    {
        return userInformation.getLastAccessMail();
    }

    /**
     * clear session value. except socket/bufferedreader, state and mailbox.
     */
    public void clear()
    {
        // Last accessed mail and remote address stay as well, along with state and mailbox.
        this.userName = null;
        this.userBean = null;
    }

}
