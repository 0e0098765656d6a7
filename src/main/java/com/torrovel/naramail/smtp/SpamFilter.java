/*
 * Reads the spam settings under smtp/spam (off by default, list file conf/spam.list) and answers
 * sender and IP lookups. Each lookup builds a fresh SpamFilterReader on that file, so edits to the
 * file apply on the next lookup.
 */
package com.torrovel.naramail.smtp;

import com.torrovel.naramail.mailet.InternetMailAddress;
import com.torrovel.util.configuration.Configuration;

import java.io.IOException;

public class SpamFilter {
    
    private boolean use = false;
    
    /**
     * spam.list 파일 위치.
     */
    private String filePath;
    private SpamFilterReader reader;
    
    public SpamFilter(Configuration conf) {
        use = conf.getChild("smtp").getChild("spam").getAttributeAsBoolean("use", false);
        filePath = conf.getChild("smtp").getChild("spam").getAttribute("file","conf/spam.list");
    }
        
    /**
     * matchUser and matchIP do not check this flag themselves.
     */
    public boolean isUse() {
        return this.use;
    }
    
    public boolean matchUser(InternetMailAddress senderAddress) throws IOException {
        return new SpamFilterReader(filePath).matchUser(senderAddress);
    }
    
    public boolean matchIP(String ip) throws IOException {
        return new SpamFilterReader(filePath).matchIP(ip);
    }
    
}
