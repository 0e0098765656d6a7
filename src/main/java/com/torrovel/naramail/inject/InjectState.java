/*
 * Holds the queue's inject and pid directories and the size limit for injected mail, with a
 * separator appended to each path so that callers can add a file name directly: "/q/inject"
 * becomes "/q/inject/".
 */
package com.torrovel.naramail.inject;

import java.io.File;

public class InjectState {
    private String  injectPath;
    private String  pidPath;
    /**
     * InjectWriter treats 0 as no limit.
     */
    private long maxMailSize;
    
    public InjectState(String injectPath, String pidPath, long maxMailSize) {
        this.injectPath = injectPath + File.separator;
        this.pidPath    = pidPath + File.separator;
        this.maxMailSize = maxMailSize;
    }
    
    public String getInjectPath() {
        return injectPath;
    }
    
    public String getPidPath() {
        return pidPath;
    }
    
    public long getMaxMailSize() {
        return maxMailSize;
    }
}
