package com.torrovel.naramail.driver.beehive;

import com.torrovel.naramail.driver.renewal.RenewalMailBean;

/**
 * A mail of the beehive driver: the file name, path, size, number and deleted flag that renewal's
 * mail bean already keeps.
 */
public class BeehiveMailBean extends RenewalMailBean {
}
