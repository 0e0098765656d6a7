package com.torrovel.naramail.driver.unix;

import com.torrovel.naramail.driver.renewal.RenewalMailBean;

/**
 * A mail of the unix driver: the file name, path, size, number and deleted flag that renewal's
 * mail bean already keeps.
 */
public class UnixMailBean extends RenewalMailBean {
}
