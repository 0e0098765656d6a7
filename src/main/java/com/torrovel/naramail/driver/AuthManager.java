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
     * @param id add id
     * @return true sucess
     * @return fail
     */
    boolean add(String id) throws IOException;

    /**
     * delete id
     * @param id delete id
     * @return true sucess
     * @return fail
     */
    boolean remove(String id) throws IOException;

    /** function update */
    boolean update() throws IOException;

    /**
     * find id
     * @param id find id
     * @return true is found id
     * @return false else
     */
    boolean exists(String id) throws IOException;
}
