package com.torrovel.naramail.driver.beehive;

import com.torrovel.naramail.driver.AuthManager;

import java.io.IOException;
import java.util.Properties;

/**
 * this class is authentication manager class
 */
public class BeehiveAuthManager implements AuthManager {

    /** session timer */
    private long sessionTimer;

	private Properties info;

    /** default constructor */
    public BeehiveAuthManager(Properties info) {
		this.info = info;
        // Default session length is 1200000 ms, which is 20 minutes.
        sessionTimer = 1200000;
    }

    /** this function init authentication reader */
    public void initStore()
        throws IOException
    {
    }

    /** set sessio time millisec */
    public void setSessionTimer(long millis) {
        // Stored as given in milliseconds with no range check, so zero or negative values are
        // kept.
        sessionTimer = millis;
    }

    /**
     * add id
     * @param ip add ip
     * @return true sucess
     * @return fail
     */
    public boolean add(String ip)
        throws IOException
    {
        return false;
    }

    /**
     * delete id
     * @param ip delete ip
     * @return true sucess
     * @return fail
     */
    public boolean remove(String ip)
        throws IOException
    {
        return false;
    }

    /** function update */
    public boolean update()
        throws IOException
    {
        return false;
    }

    /**
     * find id
     * @param ip find ip
     * @return true is found id
     * @return false else
     */
    public boolean exists(String ip)
        throws IOException
    {
        return false;
    }
}
