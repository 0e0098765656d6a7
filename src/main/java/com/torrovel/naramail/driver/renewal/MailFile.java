/*
 * Handles mails stored as files in one directory, using an "R" name prefix in place of a database
 * flag: listing skips prefixed files, marking read adds the prefix, and deletion removes the file.
 */
package com.torrovel.naramail.driver.renewal;

import java.io.File;
import java.util.Vector;

public class MailFile {

    // Files whose names start with "R" are mails already marked as read
    public static String[] selectMailFileNames(File path)
    {
        Vector mailFileNamesVector = new Vector();
        File[] flist = path.listFiles();
        for (int i=0; i<flist.length; i++) {
            if (flist[i].isFile() && !flist[i].getName().startsWith("R")) {
                mailFileNamesVector.add(flist[i].getName());
            }
        }
        
        String[] mailFileNames = new String[mailFileNamesVector.size()];
        mailFileNamesVector.toArray(mailFileNames);
        return mailFileNames;
    }
    
    public static boolean markingRead(File mailFile)
    {
        // The file is renamed within the same directory, so "42.mail" becomes "R42.mail", and
        // renameTo's boolean is returned unchanged.
        String destFileName = new StringBuffer("R").append(mailFile.getName()).toString();
        return mailFile.renameTo(new File(mailFile.getParent(), destFileName));
    }
    
    public static boolean deleteMail(File mailFile)
    {
        return mailFile.delete();
    }
}
