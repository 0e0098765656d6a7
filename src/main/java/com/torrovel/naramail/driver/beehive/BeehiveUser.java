package com.torrovel.naramail.driver.beehive;

import com.torrovel.naramail.driver.User;
import com.torrovel.naramail.driver.UserBean;

import java.io.IOException;

/**
 * this class is supports user information
 */
public class BeehiveUser implements User {

    /** passwd file path */
    private String passwdPath = null;
    
    /**
     * Constructor
     */
    public BeehiveUser(String passwdPath){
        this.passwdPath = passwdPath;
    }


    /** get user bean
     * @param id user id
     */
    public UserBean get(String idx)
        throws IOException
    {
        // A fresh reader on every call, so edits to the passwd file are seen on the next lookup.
        // Returns null when the id is absent or its line does not parse.
        UserToPasswd utp = new UserToPasswd(this.passwdPath);
        return utp.getUser(idx);
    }

    /** exists user
     * @param id user id
     */
    public boolean exists(String id)
        throws IOException
    {
        UserToPasswd utp = new UserToPasswd(this.passwdPath);
        return utp.find(id);
    }
}
