/*
 * Looks up mail users in the database by a domain-qualified ID and adds fixed UNIX ownership from
 * configuration. Each call opens a DBManager, queries through UserToDB and releases the connection
 * in finally, turning connection and SQL failures into IOException.
 */
package com.torrovel.naramail.driver.renewal;

import com.torrovel.jdf.db.ConnectionContext;
import com.torrovel.jdf.db.pool.ConnMgrException;
import com.torrovel.jdf.jtx.TransactionalResource;
import com.torrovel.naramail.driver.User;
import com.torrovel.naramail.driver.UserBean;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

public class RenewalUser implements User {

    private Properties info;

    private int uid;

    private int gid;

    private String database;

    private String domain;

    public RenewalUser(Properties info){
        this.info = info;

        // UID and GID default to 100 and are set on every user that get returns; a non-numeric
        // property makes the constructor throw NumberFormatException.
        uid = Integer.parseInt(info.getProperty("uid", "100"));
        gid = Integer.parseInt(info.getProperty("gid", "100"));
        database = info.getProperty("database", "oracle");
        // Empty by default, in which case a bare name becomes the name followed by "@" and nothing
        // after it.
        domain = info.getProperty("domain", "");
    }

    public UserBean get(String idx)
        throws IOException {

        TransactionalResource resource = null;
        RenewalUserBean userbean = null;

        try{
            resource = new DBManager(info);
            UserToDB utd = new UserToDB(info, (ConnectionContext)resource, database);

			userbean = utd.selectUserBean(getID(idx));
			// An unknown user yields null rather than an exception.
			if(userbean == null)
				return null;
            userbean.setUID(uid);
            userbean.setGID(gid);
            return userbean;
        }
        catch( ConnMgrException connex ){
            throw new IOException(new StringBuffer("connection fail : ").append(connex.getMessage()).toString());
        }
		catch( SQLException sqlex ){
			throw new IOException(new StringBuffer("sql query fail : ").append(sqlex.getMessage()).toString());
		}
		finally{
			if( resource != null )resource.release();
		}
    }

	public boolean exists(String idx) throws IOException {
        TransactionalResource resource = null;
		try{
            resource = new DBManager(info);
            // Unlike in get, this UserToDB is built without the properties.
            UserToDB utd = new UserToDB((ConnectionContext)resource, database);
			return utd.selectUserExists(getID(idx));
		}
	    catch( ConnMgrException connex ){
            throw new IOException(new StringBuffer("connection fail : ").append(connex.getMessage()).toString());
	    }
		catch( SQLException sqlex ){
			throw new IOException(new StringBuffer("sql query fail : ").append(sqlex.getMessage()).toString());
		}
		finally{
			if( resource != null )resource.release();
		}
	}

	/**
	 * USER Name에 domain 추가
	 */
	private String getID(String idx){
		// Names that already contain '@' pass through unchanged, e.g. user1@host; otherwise user1
		// becomes user1@ followed by the configured domain.
		if(idx.indexOf('@') != -1)
			return idx;
		return new StringBuffer().append(idx).append("@").append(domain).toString();
	}
}
