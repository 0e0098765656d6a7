package com.torrovel.naramail.driver;

import java.io.IOException;

/**
 * this interface is authentication manager interface
 */
public interface AuthManager {

    /** this function init authentication reader */
    void initStore() throws IOException;

    /** set sessio time millisec */
    void setSessionTimer(long timer);

    /**
     * add id
     * @param ip add ip
     * @return true sucess
     * @return fail
     */
    boolean add(String ip) throws IOException;

    /**
     * delete id
     * @param ip delete ip
     * @return true sucess
     * @return fail
     */
    boolean remove(String ip) throws IOException;

    /** function update */
    boolean update() throws IOException;

    /**
     * find id
     * @param ip find ip
     * @return true is found id
     * @return false else
     */
    boolean exists(String ip) throws IOException;
}
