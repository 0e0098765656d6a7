package com.torrovel.naramail.driver;

import java.util.Properties;

/**
 * this interface is implemented class must be Mail, User, AuthManager class
 */
public interface Driver {

    /**
     * user instance
     * @param info connected informations
     */
    User getUser(Properties info);

    /** authentication manager instance */
    AuthManager getAuthManager(Properties info);

    /** get major number 
    */
    int getMajorVersion();

    /** get minor number
    */
    int getMinorVersion();
}
