/*
 * Models the mail queue's directory tree under one configured root and creates it on disk on
 * request. The constructor reads the root path, then init builds a Directory for each fixed child
 * name, gives intd one stage subdirectory per configured intd entry and gives clean ten numbered
 * subdirectories. Construction only builds path objects. checkQueueDirectory is the step that
 * makes any missing directories, stamps them all with one shared mtime, and on UNIX changes the
 * owner of inject and pid to the configured uid and gid.
 */
package com.torrovel.naramail.queue;

import com.torrovel.naramail.bin.OS;
import com.torrovel.naramail.jni.Chown;
import com.torrovel.naramail.server.NaramailEnvironment;
import com.torrovel.util.configuration.Configuration;
import com.torrovel.util.configuration.ConfigurationException;

import java.io.File;
import java.io.IOException;

/**
 * 큐 디렉토리 구조를 가지고 있는 객체.
 * config 정보를 parse 하여 큐 디렉토리를 구성한다.
 */
public class QueueDirectory
{
    public static final String ROOT_PATH = "/var/spool/naramail/mqueue";
    public static final String INJECT_DIR = "inject";
    public static final String PID_DIR = "pid";
    public static final String INTD_DIR = "intd";
    public static final String MESS_DIR = "mess";
    public static final String REMOTE_LOCK_DIR = "remote_lock";
    public static final String LOCAL_LOCK_DIR = "local_lock";
    public static final String LOCAL_DIR = "local";
    public static final String REMOTE_DIR = "remote";
    public static final String CLEAN_DIR = "clean";

    /**
     * Only the length of this array is read; the clean subdirectories take their names from the
     * loop index, giving ten of them.
     */
    public static final String CLEAN_SUB_DIR_ARRAY[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

    public Directory root;
    public Directory inject;
    public Directory pid;
    public Directory intd;
    public Directory mess;
    public Directory remote;
    public Directory remoteLock;
    public Directory local;
    public Directory localLock;
    public Directory clean;

    public String rootPath;

    public QueueDirectory(Configuration configuration) throws ConfigurationException
    {
        // The queue/path value sets the root, and ROOT_PATH is used when it is absent. All other
        // paths are built under whichever root results.
        rootPath = configuration.getChild("queue").getChild("path").getValue(ROOT_PATH);
        root = new Directory(rootPath);
        init(configuration);
    }

    public void init(Configuration configuration) throws ConfigurationException
    {
        inject = new Directory(getQueueDirectoryPath(root, INJECT_DIR));
        pid = new Directory(getQueueDirectoryPath(root, PID_DIR));
        // intd must be assigned before appendINTDSubDirectory runs, because each stage path is
        // built from intd's path.
        intd = new Directory(getQueueDirectoryPath(root, INTD_DIR));
        appendINTDSubDirectory(configuration);
        mess = new Directory(getQueueDirectoryPath(root, MESS_DIR));
        remote = new Directory(getQueueDirectoryPath(root, REMOTE_DIR));
        remoteLock = new Directory(getQueueDirectoryPath(root, REMOTE_LOCK_DIR));
        local = new Directory(getQueueDirectoryPath(root, LOCAL_DIR));
        localLock = new Directory(getQueueDirectoryPath(root, LOCAL_LOCK_DIR));
        clean = new Directory(getQueueDirectoryPath(root, CLEAN_DIR));
        appendCleanSubDirectory();
    }

    private void appendINTDSubDirectory(Configuration configuration) throws ConfigurationException
    {
        Configuration[] intds = configuration.getChild("queue").getChildren("intd");
        // A null children array is refused, but an empty one passes and leaves intd with no
        // stages.
        if (intds == null) {
            throw new ConfigurationException("not found <queue<intd>>");
        }

        for (int i = 0; i < intds.length; i++) {
            // Missing attributes fall back to the entry's index: the third intd entry with no
            // attributes is named "2" and gets period 2000, in the milliseconds the scanner
            // compares against.
            String name = intds[i].getAttribute("name", String.valueOf(i));
            int period = intds[i].getAttributeAsInteger("period", i * 1000);
            Directory subDirectory = new Directory(getQueueDirectoryPath(intd, name));
            subDirectory.setPeriod(period);
            intd.appendSubDirectory(subDirectory);
        }
    }

    private void appendCleanSubDirectory()
    {
        for (int i = 0; i < CLEAN_SUB_DIR_ARRAY.length; i++) {
            String name = String.valueOf(i);
            Directory subDirectory = new Directory(getQueueDirectoryPath(clean, name));
            clean.appendSubDirectory(subDirectory);
        }
    }

    private String getQueueDirectoryPath(Directory qd, String name)
    {
        // Joins the parent path and the child name with the platform separator, so the default
        // root and "intd" give /var/spool/naramail/mqueue/intd on UNIX.
        return new StringBuffer().append(qd.getPath()).append(File.separator).append(name).toString();
    }

    /**
     * All queue directories are created if missing, and each one's mtime is set to the same
     * startup time.
     */
    public void checkQueueDirectory() throws IOException
    {
        // One timestamp is taken, so every directory touched in this call gets the same mtime.
        long ctime = System.currentTimeMillis();
        checkExistsAndMakeDirectory(root, ctime);

        checkExistsAndMakeDirectory(inject, ctime);
        // The ownership change happens only on UNIX; on other systems inject and pid keep the
        // creator's owner.
        if (NaramailEnvironment.getOS() == OS.UNIX) {
            new Chown().chown(inject.getPath(), NaramailEnvironment.getUID(), NaramailEnvironment.getGID());
        }
        checkExistsAndMakeDirectory(pid, ctime);
        if (NaramailEnvironment.getOS() == OS.UNIX) {
            new Chown().chown(pid.getPath(), NaramailEnvironment.getUID(), NaramailEnvironment.getGID());
        }

        checkExistsAndMakeDirectory(intd, ctime);
        // Each stage is checked after its parent. The loop bound comes from the configured stage
        // count.
        for (int i = 0; i < intd.getSubDirectoryCount(); i++) {
            checkExistsAndMakeDirectory(intd.getSubDirectory(i), ctime);
        }

        checkExistsAndMakeDirectory(mess, ctime);
        checkExistsAndMakeDirectory(local, ctime);
        checkExistsAndMakeDirectory(remote, ctime);
        checkExistsAndMakeDirectory(remoteLock, ctime);
        checkExistsAndMakeDirectory(localLock, ctime);

        checkExistsAndMakeDirectory(clean, ctime);
        for (int i = 0; i < clean.getSubDirectoryCount(); i++) {
            checkExistsAndMakeDirectory(clean.getSubDirectory(i), ctime);
        }
    }

    private void checkExistsAndMakeDirectory(Directory qd, long ctime) throws IOException
    {
        if (! qd.exists()) {
            // A failed mkdirs becomes an IOException naming the directory, and it stops the
            // remaining directories from being checked.
            if (! qd.mkdirs()) {
                throw new IOException("unable to mkdir" + qd);
            }
        }
        // The mtime is reset even when the directory already existed.
        qd.setLastModified(ctime);
    }
}
