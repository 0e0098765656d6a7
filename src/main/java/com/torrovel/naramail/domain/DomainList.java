package com.torrovel.naramail.domain;

import com.torrovel.util.ExceUtil;
import com.torrovel.util.ParseException;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * this class is management domain list
 */
public class DomainList {

    private static final String DOMAIN_FILE = "conf/domain.list";

    private Domain[] list;
    private DomainReader reader;
    private Logger log;
    private boolean multiDomain;
    private String domain;

    /** constroctor
     * @param log log system instance
     */
    public DomainList(Logger log) {
        // Relative path, so it resolves against the working directory of the process.
        this(log, DOMAIN_FILE);
    }

    /** constroctor
     * @param log log system instance
     * @param domainFilePath domain file path
     */
    public DomainList(Logger log, String domainFilePath) {
        this.log = log;
        reader = new DomainReader(domainFilePath);
        // Set to -1 so the first update() always reads the file, since File.lastModified never
        // returns -1.
        reader.reset();
        update();
    }

    public void setMultiDomain(boolean multiDomain){
        this.multiDomain = multiDomain;
    }

    public boolean isMultiDomain(){
        return this.multiDomain;
    }

    public void setDomain(String domain){
        this.domain = domain;
    }

    public String getDomain(){
        return this.domain;
    }

    /** update domain list
     */
    public void update() {
        // Reloads only when the file's modification time has changed. On a read or parse failure
        // the previous list is kept and no time is recorded, so the next call tries again and logs
        // again.
        synchronized (this) {
            if (reader.isModified()) {
                try {
                    list = reader.getDomains();
                }
                catch (IOException ioe) {
                    log.warning("unable to load domain list file: " + ExceUtil.print(ioe));
                }
                catch (ParseException pe) {
                    log.warning("unable to parse domain list line: " + ExceUtil.print(pe));
                }
            }
        }
    }

    /** check host is valid to this server 
     * @param host check host name
     * @return valid `true' or invalid `false'
     */
    public boolean isLocalHost(String host) {
        update();
        if (list == null) return false;
        // localhost is accepted only once a list has loaded; with no list every host is rejected.
        if(host.equals("localhost")) return true;

        for (int i = 0; i < list.length; i++) {
            if (list[i].isContain(host)) {
                return true;
            }
        }
        return false;
    }

    /** get local domain
     * @param host host domain name
     * @return domain name 
     */
    public String getLocalDomain(String host) {
        update();
        if (list == null) return null;
        for (int i = 0; i < list.length; i++) {
            // The first matching entry wins, so file order decides between overlapping domains.
            if (list[i].isContain(host)) {
                return list[i].getDomain();
            }
        }
        return null;
    }

    /** get domain list
     */
    public Domain[] getDomains() {
        // Returns the shared array itself, which stays null until the first successful load.
        return list;
    }
}
