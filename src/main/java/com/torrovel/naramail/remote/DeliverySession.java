package com.torrovel.naramail.remote;

import com.torrovel.io.InternetPrintWriter;
import com.torrovel.naramail.mailet.MailAddress;
import com.torrovel.util.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * delivery session information.
 */
public class DeliverySession
{
    /**
     * connected socket to remote smtp server.
     */
    private Socket socket;

    /** server's input stream */
    private BufferedReader in;

    /** output stream that is connected to server's input stream. */
    private InternetPrintWriter out;

    /**
     * mailfrom address object.
     * @see com.torrovel.naramail.mailet.MailAddress
     */
    private MailAddress from;

    /**
     * recipient address object.
     * @see com.torrovel.naramail.mailet.MailAddress
     */
    private MailAddress to;

    /** last reply of remote server, error message or DeliveryState.DELIVERY_COMPLETE. */
    private String state;

    /** session name: sender and recipient. */
    private String name;

    public DeliverySession(String from, String to)
        throws ParseException
    {
        // Both addresses are parsed here, so a malformed one makes the constructor throw
        // ParseException.
        this.from = new MailAddress(from);
        this.to = new MailAddress(to);
        // Built once from the parsed addresses; setName may replace it later.
        setName(new StringBuffer("[")
                .append(this.from)
                .append(" to ")
                .append(this.to)
                .append("]")
                .toString());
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
     * set connected socket and open reader/writer.
     * @param socket
     */
    public void setSocket(Socket socket)
        throws IOException
    {
        // The socket must be connected; the reader uses the platform charset and the writer
        // flushes each CRLF-ended line.
        this.socket = socket;
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = new InternetPrintWriter(socket.getOutputStream(), true);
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

    /**
     * return mailfrom address.
     * @return
     */
    public MailAddress getFrom()
    {
        return from;
    }

    /**
     * return recipient address.
     * @return
     */
    public MailAddress getTo()
    {
        return to;
    }

    /**
     * set last reply or state at session.
     * @param state
     */
    public void setState(String state)
    {
        // Holds either a raw server reply, tested by its prefix, or the DELIVERY_COMPLETE marker.
        this.state = state;
    }

    /**
     * return last reply or state.
     * @return
     */
    public String getState()
    {
        return state;
    }

    /**
     * delivery complete?
     * @return
     */
    public boolean isComplete()
    {
        // The constant is the receiver, so a null state simply counts as not complete.
        if( DeliveryState.DELIVERY_COMPLETE.equals(state) )
        {
            return true;
        }
        return false;
    }

    /**
     * 4xx reply?
     * @return
     */
    public boolean isTransient()
    {
        // Only the start of the reply is tested; null or the complete marker count as not
        // transient.
        if( state != null && state.startsWith(DeliveryState.TRANSIENT_PREFIX) )
        {
            return true;
        }
        return false;
    }

    /**
     * 5xx reply?
     * @return
     */
    public boolean isError()
    {
        if( state != null && state.startsWith(DeliveryState.ERROR_PREFIX) )
        {
            return true;
        }
        return false;
    }

}
