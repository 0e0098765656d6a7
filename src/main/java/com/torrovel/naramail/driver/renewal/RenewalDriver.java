/*
 * Entry point of this driver: it hands out a database-backed user lookup and an IP authentication
 * manager, both built from the same properties, and reports version 1.0.
 */
package com.torrovel.naramail.driver.renewal;

import com.torrovel.naramail.driver.AuthManager;
import com.torrovel.naramail.driver.Driver;
import com.torrovel.naramail.driver.User;

import java.util.Properties;

public class RenewalDriver implements Driver {

    private final int majorVersion = 1;
    private final int minorVersion = 0;

    public RenewalDriver(){}

    /**
     * Creates a new RenewalUser on every call; nothing is cached between calls.
     */
    public User getUser(Properties info){
        return new RenewalUser(info);
    }

    public AuthManager getAuthManager(Properties info){
        return new RenewalAuthManager(info);
    }

    public int getMajorVersion(){
        return majorVersion;
    }

    public int getMinorVersion(){
        return minorVersion;
    }

}
