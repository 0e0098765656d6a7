package com.torrovel.naramail.driver;

import java.io.IOException;

/**
 * supports user information
 */
public interface User {

    /** get user bean
     * @param id user id
     */
    UserBean get(String id) throws IOException;

    /** exists user
     * @param id user id
     */
    boolean exists(String id) throws IOException;
}
