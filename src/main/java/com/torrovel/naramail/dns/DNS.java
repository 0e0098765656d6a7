package com.torrovel.naramail.dns;

/**
 * Constants of the DNS protocol (RFC 1035) used by the MX lookup.
 */
public class DNS {
    /** Name server port, for both TCP and UDP. */
    public static final int PORT = 53;

    /** Default socket timeout in milliseconds. */
    public static final int TIMEOUT = 5000;

    /** Resource record type of an IPv4 host address. */
    public static final int TYPE_A = 1;

    /** Resource record type of a mail exchanger. */
    public static final int TYPE_MX = 15;

    /** Response code of a name error: the queried domain does not exist. */
    public static final int RCODE_NAME_ERROR = 3;
}
