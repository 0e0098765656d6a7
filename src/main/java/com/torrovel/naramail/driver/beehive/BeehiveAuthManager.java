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
        sessionTimer = 1200000;
    }

    /** this function init authentication reader */
    public void initStore()
        throws IOException
    {
    }

    /** set sessio time millisec */
    public void setSessionTimer(long millis) {
        sessionTimer = millis;
    }

    /**
     * add id
     * @param id add id
     * @return true sucess
     * @return fail
     */
    public boolean add(String id)
        throws IOException
    {
        return false;
    }

    /**
     * delete id
     * @param id delete id
     * @return true sucess
     * @return fail
     */
    public boolean remove(String id)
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
     * @param id find id
     * @return true is found id
     * @return false else
     */
    public boolean exists(String id)
        throws IOException
    {
        return false;
    }
}
