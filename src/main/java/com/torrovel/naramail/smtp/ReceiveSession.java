package com.torrovel.naramail.smtp;

import com.torrovel.io.InternetPrintWriter;
import com.torrovel.naramail.mailet.InternetMailAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;

/**
 * receive session information.
 */
public class ReceiveSession
{
    /**
     * accepted socket from smtp receiver.
     */
    private Socket socket;

    /** client's input stream */
    private BufferedReader in;

    /** output stream that is connected to client's input stream. */
    private InternetPrintWriter out;
    
    /** auth user name of this session. */
    private String authUserName;

    /**
     * mailfrom address object.
     * @see com.torrovel.naramail.mailet.InternetMailAddress
     */
    private InternetMailAddress senderAddress;

    /** a list of recipient address object.
     * @see com.torrovel.naramail.mailet.InternetMailAddress
     */
    private ArrayList recipientList = new ArrayList();

    /** for EHLO/HELO. */
    private String hostName;

    /** remote host name. */
    private String name;

    public ReceiveSession(Socket socket)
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

    public void initConnection()
        throws IOException
    {
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = new InternetPrintWriter(socket.getOutputStream(), true);
        // InetAddress.getHostName may do a reverse DNS lookup here. Until this line runs, getName
        // returns null.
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

    public void close()
    {
        closeSocket();
    }

    private void closeSocket()
    {
        try
        {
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
        // Valid only before close(), which sets socket to null.
        return socket.getInetAddress().getHostAddress();
    }

    public String getRemoteHostName()
    {
        return socket.getInetAddress().getHostName();
    }

    /**
     * set host name at session.
     * it use EHLO/HELO.
     * @param hostName
     */
    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    /**
     * return registered host name.
     * @return
     */
    public String getHostName()
    {
        return this.hostName;
    }

    /**
     * pass HELO?
     * @return
     */
    public boolean isPassHelo()
    {
        if( hostName != null )
        {
            return true;
        }
        return false;
    }

    /**
     * set MAIL FROM address at session.
     * @param senderAddress
     */
    public void setSenderAddress(InternetMailAddress senderAddress)
    {
        this.senderAddress = senderAddress;
    }

    /**
     * return registered senderAddress at session.
     * @return
     */
    public InternetMailAddress getSenderAddress()
    {
        return senderAddress;
    }

    /**
     * pass MAIL FROM?
     * @return
     */
    public boolean isPassMailFrom()
    {
        if( senderAddress != null )
        {
            return true;
        }
        return false;
    }

    /**
     * pass RCPT TO?
     * @return
     */
    public boolean isPassRcptTo()
    {
        // True once at least one recipient was accepted, which is what DATA requires.
        if( recipientList.size() != 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * pass AUTH?
     * @return
     */
    public boolean isPassAuth()
    {
        if( authUserName != null )
        {
            return true;
        }
        return false;
    }

    /**
     * set RCPT TO address at session.
     * @param recipient
     */
    public void setRecipient(String recipient)
    {
        // Duplicates are not filtered: the same address given twice is listed twice.
        recipientList.add(recipient);
    }

    /**
     * return a list of registered recipient address at session.
     * @return
     */
    public ArrayList getRecipientList()
    {
        // This is the session's own list, not a copy. Callers check its size for the recipient
        // limit, and clear() empties it for every holder.
        return recipientList;
    }

    /**
     * set authenticated user name at session.
     * @param authUserName
     */
    public void setAuthUserName(String authUserName)
    {
        this.authUserName = authUserName;
    }

    /**
     * return the authenticated user name at session.
     * @return
     */
    public String getAuthUserName()
    {
        return this.authUserName;
    }

    /**
     * clear session value. except socket/bufferedreader and auth user name.
     */
    public void clear()
    {
        // With no sender, MAIL FROM is accepted again, and RCPT or DATA get 503 until it is.
        this.senderAddress = null;
        this.recipientList.clear();
        // Clearing the HELO name too means a client must send HELO or EHLO again after RSET or a
        // finished DATA. The auth user name is kept, so a login lasts for the whole connection.
        this.hostName = null;
    }

}
