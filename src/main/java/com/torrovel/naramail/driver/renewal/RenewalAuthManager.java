/*
 * Keeps a database-backed set of authenticated IP addresses and expires them after a session time.
 * Every operation opens its own DBManager, wraps it in an AuthDB for the configured database type
 * and releases it in finally, so no connection is held between calls. ConnMgrException and
 * SQLException both surface as IOException, with a prefix showing which side failed. initStore
 * creates the table when existsTable reports it missing, so it belongs before the other calls.
 */
package com.torrovel.naramail.driver.renewal;

import com.torrovel.jdf.db.ConnectionContext;
import com.torrovel.jdf.db.pool.ConnMgrException;
import com.torrovel.jdf.jtx.TransactionalResource;
import com.torrovel.naramail.driver.AuthManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

public class RenewalAuthManager implements AuthManager {

	/**
	 * Session length in milliseconds; update uses it to pick stale entries.
	 */
	private long sessionTimer;

	private Properties info;

	private String database;

	public RenewalAuthManager(Properties info){

		this.info = info;

		// Defaults to "oracle" when the property is absent; it is passed to AuthDB with each new
		// connection.
		database = info.getProperty("database", "oracle");
		// Default of 20 minutes: 20 × 60 × 1000 = 1,200,000 ms, kept until setSessionTimer
		// replaces it.
		sessionTimer = 20 * 60 * 1000;

	}

	/**
	 * 데이타 저장소 초기화
	*/
	public void initStore() throws IOException {
        TransactionalResource resource = null;
        try{
            resource = new DBManager(info);
            AuthDB authDB = new AuthDB((ConnectionContext)resource, database);
            // Creates the table only when it is missing, so repeated calls leave existing entries
            // alone.
            if(!authDB.existsTable())
                authDB.createTable();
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
	 * 세션 타이머 설정
	*/
	public void setSessionTimer(long millis){
		// Takes effect on the next update call; stored entries are not rechecked here.
		this.sessionTimer = millis;
	}

	/**
	 * 인증된 IP 추가
	 * 
	 * @param ip
	 * @return boolean
	 * @exception IOException
	*/
    public boolean add(String ip) throws IOException {
        TransactionalResource resource = null;
        try{
            resource = new DBManager(info);
            AuthDB authDB = new AuthDB((ConnectionContext)resource, database);
            authDB.add(ip);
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
		// True whenever AuthDB.add returns without an exception; a failure shows only as an
		// IOException.
		return true;
	}

	/**
	 * 인증된 IP 제거
	 * 
	 * @param ip
	 * @return boolean
	 * @exception IOException
	 */
    public boolean remove(String ip) throws IOException {
        TransactionalResource resource = null;
        try{
            resource = new DBManager(info);
            AuthDB authDB = new AuthDB((ConnectionContext)resource, database);
            authDB.remove(ip);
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
		// As with add, this is true unless an exception was thrown.
		return true;
	}

	/**
	 * 
	 * 세션 시간이 지난 인증 IP 제거
	 * 
	 * @return boolean
	 * @exception IOException
	 */
    public boolean update() throws IOException {
        TransactionalResource resource = null;
        try{
            resource = new DBManager(info);
            AuthDB authDB = new AuthDB((ConnectionContext)resource, database);
            // Passes the cutoff now minus sessionTimer; with the default, an entry 25 minutes old
            // falls before the cutoff and one 10 minutes old does not.
            authDB.removeBeforeDate(new Date(System.currentTimeMillis() - sessionTimer));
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
		return true;
	}

	/**
	 * IP가 이미 인증되어 있는지 확인
	 * 
	 * @param ip
	 * @return boolean
	 * @exception IOException
	 */
	public boolean exists(String ip) throws IOException {

        TransactionalResource resource = null;
        try{
            resource = new DBManager(info);
            AuthDB authDB = new AuthDB((ConnectionContext)resource, database);
            // The finally block still releases the connection after this value is computed.
            return authDB.exists(ip);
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

}
