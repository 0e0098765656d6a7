/*
 * Keeps a table of client IP addresses, each with the time it was last recorded. Callers can check
 * for an address, insert or refresh one, and delete entries by address or by age. Each operation
 * compares the stored database name with "mysql" to choose MySQL or Oracle SQL, prepares a
 * statement on the single connection, runs it through a JDFPreparedStatement wrapper and closes
 * the statement before returning. existsTable and createTable prepare the table, and add uses
 * exists to decide between updating and inserting.
 */
package com.torrovel.naramail.driver.renewal;

import com.torrovel.jdf.db.ConnectionContext;
import com.torrovel.jdf.db.JDFPreparedStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AuthDB {

    private static String JSQL_ORACLE_EXISTS_TABLE = "SELECT TNAME FROM TAB WHERE TNAME='POP_BEFORE_SMTP'";
    private static String JSQL_MYSQL_EXISTS_TABLE = "SHOW TABLES LIKE 'POP_BEFORE_SMTP'";
    
    private static String JSQL_ORACLE_CREATE_TABLE = "CREATE TABLE POP_BEFORE_SMTP ( PRIMARY KEY (IP_ADDRESS), IP_ADDRESS VARCHAR2(100) NOT NULL, SESSION_TIME DATE NOT NULL )";
    private static String JSQL_MYSQL_CREATE_TABLE = "CREATE TABLE POP_BEFORE_SMTP ( PRIMARY KEY (IP_ADDRESS), IP_ADDRESS VARCHAR(100) NOT NULL, SESSION_TIME DATETIME NOT NULL )";
    
    private static String JSQL_ORACLE_ADD = "INSERT INTO POP_BEFORE_SMTP(IP_ADDRESS, SESSION_TIME) VALUES(?, TO_DATE(?,'YYYY-MM-DD HH24:MI:SS'))";
    private static String JSQL_MYSQL_ADD = "INSERT INTO POP_BEFORE_SMTP(IP_ADDRESS, SESSION_TIME) VALUES(?, ?)";
    
    private static String JSQL_ORACLE_UPDATE = "UPDATE POP_BEFORE_SMTP SET SESSION_TIME=TO_DATE(?,'YYYY-MM-DD HH24:MI:SS') WHERE IP_ADDRESS=?";
    private static String JSQL_MYSQL_UPDATE = "UPDATE POP_BEFORE_SMTP SET SESSION_TIME=? WHERE IP_ADDRESS=?";
    
    private static String JSQL_REMOVE = "DELETE FROM POP_BEFORE_SMTP WHERE IP_ADDRESS=?";
    
    private static String JSQL_ORACLE_REMOVE_BEFORE_DATE = "DELETE FROM POP_BEFORE_SMTP WHERE SESSION_TIME<TO_DATE(?,'YYYY-MM-DD HH24:MI:SS')";
    private static String JSQL_MYSQL_REMOVE_BEFORE_DATE = "DELETE FROM POP_BEFORE_SMTP WHERE SESSION_TIME<?";
    
    private static String JSQL_EXISTS = "SELECT COUNT(IP_ADDRESS) FROM POP_BEFORE_SMTP WHERE IP_ADDRESS=?";
    
    /**
     * Timestamps are bound as strings in this pattern, which lines up with the Oracle mask
     * 'YYYY-MM-DD HH24:MI:SS' in the TO_DATE calls; the MySQL statements bind the same string
     * straight into a DATETIME column, and every instance shares this one static formatter.
     */
    private static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
    
    private Connection connection = null;
    private Object entity = null;
    /**
     * Compared against "mysql" to pick the dialect; any other value, including a different case
     * such as "MySQL", selects the Oracle statements, and the Connection-only constructor leaves
     * it null.
     */
    private String database = null;

    public AuthDB(ConnectionContext ctx, String database) 
    {
        // The connection is taken once, at construction, and reused by every method; this class
        // never closes it.
        this.connection = ctx.getConnection();
        this.database = database;
    }

	public AuthDB(Connection connection) 
    {
        this.connection = connection;
    }

	public boolean existsTable() throws SQLException 
    {
        ResultSet result = null;
        boolean exists = false;
        PreparedStatement statement = null;
        String jsql = null;
        
        try {
            // Both queries return a row only when the table is present, so the answer depends on
            // whether a first row exists, not on its contents.
            if (database.equals("mysql"))
            	jsql = JSQL_MYSQL_EXISTS_TABLE;
            else
            	jsql = JSQL_ORACLE_EXISTS_TABLE;
            
            statement = connection.prepareStatement(jsql);
            
            JDFPreparedStatement jdfstatement = new JDFPreparedStatement(this, jsql, statement);
            result = jdfstatement.executeQuery();

            if (result.next()) {
                exists = true;
            } else {
                exists = false;
            }
        } finally {
            // The catch-all also absorbs the NullPointerException raised when preparing failed
            // before result or statement was assigned, so the original SQLException is the one
            // that propagates.
            try { result.close(); } catch(Exception e) {}
            try { statement.close(); } catch(Exception e) {}
        }
        
        return exists;
    }

    public void createTable() throws SQLException 
	{
	    PreparedStatement statement = null;
	    String jsql = null;
	        
        try {
            if (database.equals("mysql"))
                jsql = JSQL_MYSQL_CREATE_TABLE;
            else
                jsql = JSQL_ORACLE_CREATE_TABLE;
            
            statement = connection.prepareStatement(jsql);
            
            JDFPreparedStatement jdfstatement = new JDFPreparedStatement(this, jsql, statement);
            // The DDL runs as an update and its count is ignored; a failure such as the table
            // already existing surfaces as SQLException.
            jdfstatement.executeUpdate();
	    } catch (SQLException sqle) {
	        throw sqle;
	    } finally {
	        try { if (statement != null) statement.close(); } catch (SQLException e1) {}
			statement = null;
	    }
	}

    public boolean add(String ip) throws SQLException 
	{
	    PreparedStatement statement = null;
        String jsql = null;
        
        try {
            // A known address gets its time refreshed and a new one gets a row; because IP_ADDRESS
            // is the primary key, inserting an address that is already present fails with
            // SQLException rather than adding a second row.
            if (exists(ip)) {
                if (database.equals("mysql"))
                    jsql = JSQL_MYSQL_UPDATE;
                else
                    jsql = JSQL_ORACLE_UPDATE;
                
                statement = connection.prepareStatement(jsql);
                // Parameter order differs by branch: UPDATE binds the time first and the address
                // second, INSERT the reverse, matching each statement's placeholders.
                statement.setString(1, FORMATTER.format(new Date()));
                statement.setString(2, ip);
            } else {
                if (database.equals("mysql"))
                    jsql = JSQL_MYSQL_ADD;
                else
                    jsql = JSQL_ORACLE_ADD;
                
                statement = connection.prepareStatement(jsql);
                statement.setString(1, ip);
                statement.setString(2, FORMATTER.format(new Date()));
            }
            
            JDFPreparedStatement jdfstatement = new JDFPreparedStatement(this, jsql, statement);
    
            int affected = jdfstatement.executeUpdate();
            // Only exactly one changed row counts as success: 1 returns true, while 0, for example
            // when the row was deleted after exists saw it, returns false.
            if (affected == 0 || affected > 1) {
                return false;
            }
	    } catch (SQLException sqle) {
	        throw sqle;
	    } finally {
            try { if (statement != null) statement.close(); } catch (SQLException e1) {}
            statement = null;
	    }
        
        return true;
	}
    
    public boolean remove(String ip) throws SQLException 
    {
        PreparedStatement statement = null;
        
        try {
            statement = connection.prepareStatement(JSQL_REMOVE);
            statement.setString(1, ip);
            
            JDFPreparedStatement jdfstatement = new JDFPreparedStatement(this, JSQL_REMOVE, statement);
    
            // The affected-row count is not checked, so removing an address that has no row still
            // returns true; only a SQLException signals failure.
            jdfstatement.executeUpdate();
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            try { if (statement != null) statement.close(); } catch (SQLException e1) {}
            statement = null;
        }
        
        return true;
    }

    public boolean removeBeforeDate(Date date) throws SQLException 
	{
		PreparedStatement statement = null;
        String jsql = null;
        
        try {
            if (database.equals("mysql"))
                jsql = JSQL_MYSQL_REMOVE_BEFORE_DATE;
            else
                jsql = JSQL_ORACLE_REMOVE_BEFORE_DATE;
            
            statement = connection.prepareStatement(jsql);
            // Rows strictly older than date are deleted and a row stamped exactly at date stays;
            // the formatter drops fractions of a second before the comparison.
            statement.setString(1, FORMATTER.format(date));
            
            JDFPreparedStatement jdfstatement = new JDFPreparedStatement(this, jsql, statement);
    
            jdfstatement.executeUpdate();
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            try { if (statement != null) statement.close(); } catch (SQLException e1) {}
            statement = null;
        }
		
		return true;
	}

	public boolean exists(String ip) throws SQLException 
	{
	    ResultSet result = null;
		int nNum = 0;
	    PreparedStatement statement = null;
        
        try {
            statement = connection.prepareStatement(JSQL_EXISTS);
            statement.setString(1, ip);

            JDFPreparedStatement jdfstatement = new JDFPreparedStatement(this, JSQL_EXISTS, statement);
            result = jdfstatement.executeQuery();

            if (result.next()) {
				nNum = result.getInt(1);
			}
	    } finally {
            try { result.close(); } catch(Exception e) {}
	        try { statement.close(); } catch(Exception e) {}
	    }
		
		// With IP_ADDRESS as primary key the count is 0 or 1, and any positive count means
		// present.
		if (nNum > 0)
			return true;
		else
			return false;
	}
}
