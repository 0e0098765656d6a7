package com.torrovel.naramail.driver;

import java.io.IOException;
import java.util.Properties;

/**
 * this class create instance of Driver
 */
public class DriverManager {

    private Properties info;
    private Driver driver;
    /** constructor */

    public DriverManager(){}

    /** constructor 
     * @param url driver class name
     * @param info infomation
     * @exception IOException cannot found driver
     */
    public DriverManager(String url, Properties info)
        throws IOException
    {
        this.info = info;

        try {
            // url is a fully qualified class name, and the class needs a public no-argument
            // constructor. A class that does not implement Driver fails with ClassCastException,
            // which is not wrapped.
            Class theClass = Class.forName(url);
            driver = (Driver)theClass.newInstance();
        }
        catch (ClassNotFoundException cnfe) {
            throw new IOException("driver not found : " + cnfe);
        }
        catch (IllegalAccessException iae) {
            throw new IOException("unable to access " + iae);
        }
        catch (InstantiationException ie) {
            throw new IOException("unable instantiation " + ie);
        }
    }

    /**
     * The same info properties are passed on every driver call.
     */
    public User getUserInst()
        throws IOException
    {
        return driver.getUser(this.info);
    }

    /** get authentication manager instance */
    public AuthManager getAuthManager()
        throws IOException
    {
        return driver.getAuthManager(this.info);
    }
}
