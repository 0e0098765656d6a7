/*
 * Reads and changes mail rows in per-user tables named M_ plus a suffix derived from the user id,
 * joined to MBOX for the mailbox type. Each method first computes the suffix, builds the SQL with
 * it, binds the user id and mail index as parameters and runs the statement through a
 * JDFPreparedStatement wrapper on a connection the instance never closes. A mail counts as read
 * once M_RECONFIRM is set: markingRead sets it, and selectMailFileNames lists only rows where it
 * is still null.
 */
package com.torrovel.naramail.driver.renewal;

import com.torrovel.jdf.db.ConnectionContext;
import com.torrovel.jdf.db.JDFPreparedStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class MailDB {
    
    private Connection connection = null;
    private String database = null;
    
    public MailDB(ConnectionContext ctx, String database) 
    {
        this.connection = ctx.getConnection();
        this.database = database;
    }
    
    public MailDB(Connection connection) 
    {
        this.connection = connection;
    }

    public String[] selectMailFileNames(String USERS_IDX) throws SQLException 
    {
        // Called outside the try in all three methods, so an invalid id throws
        // IllegalArgumentException to the caller before any query runs.
        String mailTable = getMailTable(USERS_IDX);
        Vector mailFileNamesVector = new Vector();
        ResultSet result = null;
        PreparedStatement statement = null;
        StringBuffer query = new StringBuffer();
        
        try {
            query.append("SELECT M_IDX FROM M_");
            query.append(mailTable);
            query.append(", MBOX WHERE M_");
            query.append(mailTable);
            query.append(".MBOX_IDX=MBOX.MBOX_IDX AND M_");
            query.append(mailTable);
            // Rows in mailboxes of type 2 or 3 are left out, as are mails already marked read.
            query.append(".USERS_IDX=? AND MBOX_TYPE NOT IN(2,3) AND M_RECONFIRM IS NULL");

            statement = connection.prepareStatement(query.toString());
            statement.setString(1, USERS_IDX);

            JDFPreparedStatement jdfstatement = new JDFPreparedStatement(this, query.toString(), statement);
            result = jdfstatement.executeQuery();

            while(result.next()) {
                // Each index becomes a file name with a .mail suffix, so M_IDX 42 yields
                // "42.mail".
                mailFileNamesVector.add( new StringBuffer(String.valueOf(result.getString("M_IDX"))).append(".mail").toString() );
            }
        } finally {
            try {
                if (result != null)
                    result.close();
                if (statement != null)
                    statement.close();
            } catch (SQLException e1) {}
            
            result = null;
            statement = null;
        }
        
        String[] mailFileNames = new String[mailFileNamesVector.size()];
        mailFileNamesVector.toArray(mailFileNames);
        return mailFileNames;
    }

    public boolean markingRead(String USERS_IDX, String M_IDX) throws SQLException 
    {
        String mailTable = getMailTable(USERS_IDX);
        PreparedStatement statement = null;
        StringBuffer query = new StringBuffer();
        
        try {
            query.append("UPDATE M_");
            query.append(mailTable);
            // sysdate is the database's current time, so the server stamps the mark, not the JVM
            // clock.
            query.append(" SET M_RECONFIRM=sysdate WHERE M_IDX=? AND USERS_IDX=?");

            statement = connection.prepareStatement(query.toString());
            // A non-numeric M_IDX makes parseInt throw NumberFormatException, which the general
            // catch turns into a false return rather than an exception.
            statement.setInt(1, Integer.parseInt(M_IDX));
            statement.setString(2, USERS_IDX);
            
            JDFPreparedStatement jdfstatement = new JDFPreparedStatement(this, query.toString(), statement);

            int affected = jdfstatement.executeUpdate();
            // Both USERS_IDX and M_IDX must match, so a mail belonging to another user changes
            // nothing and the method returns false.
            if (affected == 0 || affected > 1) {
                return false;
            }
        } catch (SQLException sqle) {
            throw sqle;
        } catch(Exception e) {
            return false;
        } finally {
            try { if (statement != null) statement.close(); } catch (SQLException e1) {}
            statement = null;
        }
        
        return true;
    }

    public boolean deleteMail(String USERS_IDX, String M_IDX) throws SQLException 
    {
        String mailTable = getMailTable(USERS_IDX);
        PreparedStatement statement = null;
        StringBuffer query = new StringBuffer();
        
        try {
            query.append("DELETE FROM M_");
            query.append(mailTable);
            query.append(" WHERE M_IDX=? AND USERS_IDX=?");

            statement = connection.prepareStatement(query.toString());
            statement.setInt(1, Integer.parseInt(M_IDX));
            statement.setString(2, USERS_IDX);

            JDFPreparedStatement jdfstatement = new JDFPreparedStatement(this, query.toString(), statement);

            int affected = jdfstatement.executeUpdate();
            // As in markingRead, success means exactly one row deleted; a missing or foreign mail
            // yields false.
            if (affected == 0 || affected > 1) {
                return false;
            }
        } catch (SQLException sqle) {
            throw sqle;
        } catch(Exception e) {
            return false;
        } finally {
            try { if (statement != null) statement.close(); } catch (SQLException e1) {}
            statement = null;
        }
        
        return true;
    }

    // Mail table suffix: the user's domain (or the whole id) without dots, lower-cased
    private String getMailTable(String USERS_IDX)
    {
        String DOMAIN = null;
        if (USERS_IDX.indexOf("@") != -1)
            DOMAIN = USERS_IDX.substring(USERS_IDX.indexOf("@")+1);
        else
            DOMAIN = USERS_IDX;

        String mailTable = DOMAIN.replaceAll("\\.","").toLowerCase().trim();
        // the suffix is concatenated into SQL, so only plain name characters are accepted
        if (!mailTable.matches("[\\p{L}\\p{N}_-]*"))
            throw new IllegalArgumentException("Invalid mail table name: " + mailTable);
        return mailTable;
    }
}
