/*
 * Holds the leading digits of SMTP reply codes along with the remote delivery settings, which are
 * read once from configuration: the exchanger port, the per-reply timeout and the DATA timeout.
 * One instance is shared by all delivery handlers.
 */
package com.torrovel.naramail.remote;

import com.torrovel.naramail.mailet.SMTP;
import com.torrovel.util.configuration.Configuration;
import com.torrovel.util.configuration.ConfigurationException;

public class DeliveryState{
    /**
     * Handlers match these against the first character of a reply: 2 is success, 3 asks for more
     * input, 4 is a transient failure and 5 is a permanent one.
     */
    public static final String OK_PREFIX = "2";
    public static final String NEED_PREFIX = "3";
    public static final String TRANSIENT_PREFIX = "4";
    public static final String ERROR_PREFIX = "5";
    public static final String DELIVERY_COMPLETE = "complete";

    /**
     * The port of the mail exchangers, 25 unless remote/port says otherwise.
     */
    private int port;
    private int threadCount;
    private int timeout;
    private int dataTimeout;

    /**
     * The reply timeout defaults to 6000 ms, while DATAtimeout is read without a default.
     */
    public DeliveryState(Configuration configuration) throws ConfigurationException{
        port = configuration.getChild("remote").getChild("port").getValueAsInteger(SMTP.PORT);
        timeout = configuration.getChild("remote").getChild("timeout").getValueAsInteger(6000);
        dataTimeout = configuration.getChild("remote").getChild("DATAtimeout").getValueAsInteger();
    }

    public int getPort(){
        return port;
    }

    public int getTimeout(){
        return timeout;
    }

    public int getDataTimeout(){
        return dataTimeout;
    }
}
