package com.torrovel.naramail.driver;

import java.io.IOException;
import java.io.Reader;

/**
 * supports mail info
 */
public interface MailBean {

    /** full path name */
    String path = null;

    /** get mail name */
    String getName();
    /** number in Mail list */
    int getNo();
    /** mail size */
    long size();
    /** get reader */
    Reader getReader() throws IOException;
    /** mark deleted mail */
    boolean isDeleted();
    /** set path */
    void setPath(String path);
    /** get path */
    String getPath();
    /** move name */
    boolean move(String name);
}
