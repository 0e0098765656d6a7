/*
 * Factory for the beehive implementations. getUser needs a non-empty passwd property and returns
 * null otherwise, getAuthManager passes info along, and getMail ignores info.
 */
package com.torrovel.naramail.driver.beehive;

import com.torrovel.naramail.driver.AuthManager;
import com.torrovel.naramail.driver.Driver;
import com.torrovel.naramail.driver.Mail;
import com.torrovel.naramail.driver.User;

import java.util.Properties;

/**
 * this class is beehive driver
 */
public class BeehiveDriver implements Driver {

    private final int majorVersion = 1;
    private final int minorVersion = 0;

    /** mail */
    public Mail getMail(Properties info) {
        return new BeehiveMail();
    }

    public User getUser(Properties info) {
        // A missing passwd property and an empty one are treated the same: both give no User.
        String passwdPath = info.getProperty("passwd", "");
        if (passwdPath.length() == 0) {
            return null;
        }
        return new BeehiveUser(passwdPath);
    }

    public AuthManager getAuthManager(Properties info) {
        return new BeehiveAuthManager(info);
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }
}
