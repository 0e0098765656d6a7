/*
 * Holds the settings and helpers shared while receiving SMTP mail. These are the fixed reply
 * texts, a read timeout and a maximum mail size taken from the configuration, and a Relay,
 * SpamFilter and InjectState attached after construction. The constructor fills only timeout and
 * maxMailSize, so relay, spamFilter and injectState stay null until their setters run. The fields
 * are public and also have getters, so either form of access reads the same value.
 */
package com.torrovel.naramail.smtp;

import com.torrovel.naramail.inject.InjectState;
import com.torrovel.util.configuration.Configuration;

public class ReceiveState {
    /**
     * Reply texts; each one begins with a space and carries no numeric code of its own.
     */
    final public static String OK_BASIC                      = " OK";
    final public static String NEED_USERNAME                 = " VXNlcm5hbWU6";
    final public static String NEED_PASSWORD                 = " UGFzc3dvcmQ6";
    final public static String NEED_AUTH                     = " input base64 encoded username, password";
    final public static String NEED_DATA                     = " input data ending with <CRLF>.<CRLF>";
    final public static String TRANSIENT_CONNECT_FULL        = " connect full.";
    final public static String ERROR_INVALID_COMMAND         = " Invalid command";
    final public static String ERROR_SYNTAX                  = " Syntax error";
    final public static String ERROR_SYNTAX_ARGUMENTS        = " Syntax error in arguments";
    final public static String ERROR_BAD_SEQUENCE            = " Bad Sequence of commands";
    final public static String ERROR_DOMAIN_REQUIRED         = " domain address required";
    final public static String ERROR_AUTH_ALREADY            = " User already authenticated";
    final public static String ERROR_INVALID_AUTH_TYPE       = " Invalid authentication type";
    final public static String ERROR_AUTH_FAILED             = " authentication failed";
    final public static String ERROR_AUTH_REQUIRED           = " Authentication Required";
    final public static String ERROR_AUTH_INCORRECT          = " Incorrect Authentication for Specified Email Address";
    final public static String ERROR_SENDER_ALREADY          = " Sender already specified";
    final public static String ERROR_ACCESS_DENIED           = " Access denied";
    final public static String ERROR_RELAY                   = " relaying denied";
    final public static String ERROR_UNKNOWN_USER            = " Unknown user";
    final public static String ERROR_SPAMMER                 = " Sender is registered as spammer";
    /**
     * The limit of 100 exists only in this text; nothing in this class enforces it.
     */
    final public static String ERROR_MANY_RECIPIENT          = " Too many recipient (max=100)";
    final public static String START_BANNER                  = " service ready.";
    final public static String EXIT_BANNER                   = " closing session.";
    
    
    public int timeout;  // read timeout
    public long maxMailSize;
    /**
     * These three are set only through setRelay, setSpamFilter and setInjectState, never by the
     * constructor.
     */
    public Relay relay;
    public SpamFilter spamFilter;
    public InjectState injectState;
    
    public ReceiveState(Configuration conf) {
        // Reads the text of smtp/timeout as an integer and falls back to 1000*60 = 60000 when it
        // is absent, which the inline note calls one minute.
        timeout = conf.getChild("smtp").getChild("timeout").getValueAsInteger(1000*60);         // timeout default 1분. 
        // Reads the max attribute of smtp/mailsize as a long; the default 1024*1024*100 =
        // 104857600 is computed in int arithmetic, fits without overflow, and is then widened.
        maxMailSize = conf.getChild("smtp").getChild("mailsize").getAttributeAsLong("max", 1024*1024*100);  // default 100M
    }
    
    public int getTimeout() {
        return this.timeout;
    }
    
    public long getMaxMailSize() {
        return this.maxMailSize;
    }
    
    public void setRelay (Relay relay) {
        this.relay = relay;
    }
    
    public Relay getRelay (){
        return relay;
    }
    
    /**
     * SPAM List를 셋팅한다.
     * @param spamFilter spamFilter
     */
    public void setSpamFilter (SpamFilter spamFilter) {
        this.spamFilter = spamFilter;
    }
    
    /**
     * SPAM List를 리턴한다.
     * @return SPAM List의 SpamFilter 객체를 리턴한다.
     */
    public SpamFilter getSpamFilter (){
        return spamFilter;
    }
    
    public void setInjectState(InjectState injectState) {
        this.injectState = injectState;
    }
    
    public InjectState getInjectState() {
        return this.injectState;
    }
}
