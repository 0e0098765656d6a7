/*
 * Reads a USERS row by its USERS_IDX key and turns it into a RenewalUserBean, or counts matching
 * rows to test whether the user exists. selectUserBean builds a SELECT whose date formatting
 * depends on whether database is mysql, runs it through JDFPreparedStatement, and passes the first
 * row to makeBean. makeBean derives the display name, auto-reply or absence reply, forwarding and
 * receive lists, and byte quota, and measures the home directory on disk. Both queries use the
 * connection taken at construction.
 */
package com.torrovel.naramail.driver.renewal;

import com.torrovel.jdf.db.ConnectionContext;
import com.torrovel.jdf.db.JDFPreparedStatement;
import com.torrovel.util.FileTool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * 신형메일모듈
 * DB 사용자 정보를 사용자 클래스에 넣는 클래스
 * 
 */
public class UserToDB {

  /**
   * Taken once in the constructor. Statements are prepared on it and closed per call, but this
   * class does not close the connection itself.
   */
  private Connection connection;
  private Object entity;
  /**
   * Set only by the first two constructors. With the Connection-only constructor it stays null,
   * and selectUserBean then fails at database.equals; selectUserExists does not read it.
   */
  private String database;
  /**
   * Given to every RenewalUserBean built here. It is null unless the first constructor was used.
   */
  private Properties info;

  /**
   * 생성자
   */
  public UserToDB(Properties info, ConnectionContext ctx, String database) {
    this.info = info;
    this.connection = ctx.getConnection();
    this.database = database;
  }

  public UserToDB(ConnectionContext ctx, String database) {
    this.connection = ctx.getConnection();
    this.database = database;
  }

  public UserToDB(Connection connection) {
    this.connection = connection;
  }

  /**
   * 사용자 빈 생성
   * 
   * @param result 사용자 정보가 있는 데이터 결과 셋
   * @return 사용자 빈
   * @exception SQLException 데이터 처리 에러
   */
  private RenewalUserBean makeBean(ResultSet result) throws SQLException {
    // Reads one row into a new bean. The row must already be positioned by next() and must carry
    // every column named below.
    RenewalUserBean entity = new RenewalUserBean(info);
    
    try{
      entity.setID(result.getString("USERS_IDX")); 
      entity.setPassword(result.getString("USERS_PASSWD"));
      entity.setDomain(result.getString("DOMAIN"));
      entity.setHome(result.getString("USERS_HOMEDIR"));
      // USERS_USENAME selects the display name: E uses the English name, N the nickname, and
      // anything else, including null, the regular name.
      String usename = result.getString("USERS_USENAME");
      if ("E".equals(usename)) {
        entity.setName(result.getString("USERS_ENGNAME"));
      }
      else if ("N".equals(usename)) {
        entity.setName(result.getString("USERS_NICKNAME"));
      }
      else {
        entity.setName(result.getString("USERS_NAME"));
      }
      // Auto-reply is on only when USERS_AUTORE is exactly Y. Its text then goes through
      // setReplyData, which wraps it in pre tags.
      if (result.getString("USERS_AUTORE") != null && result.getString("USERS_AUTORE").equals("Y")) {
        entity.setReply(true);
        entity.setReplyData(result.getString("USERS_AUTORESTMT"));
      }
      else {
        entity.setReply(false);
      }
      // Forward targets come from a plain comma split with no trimming, so a@x, b@y yields a
      // second entry with a leading space. A null list column stays null even with forwarding on,
      // and forward-save is read only when forwarding is on.
      if (result.getString("USERS_OPT_FWD") != null && result.getString("USERS_OPT_FWD").equals("Y")) {
        entity.setForward(true);
        String USERS_FWD_LIST = result.getString("USERS_FWD_LIST");
        String[] forwardList = (USERS_FWD_LIST != null) ? USERS_FWD_LIST.split(",") : null;
        entity.setForwardList(forwardList);
        if (result.getString("USERS_OPT_FWD_SAVE") != null && result.getString("USERS_OPT_FWD_SAVE").equals("Y")) {
          entity.setForwardSave(true);
        }
      }
      else {
        entity.setForward(false);
      }
      
      // Split the same way as the forward list, independent of any flag. A null column leaves the
      // receive list null.
      String USERS_READDR = result.getString("USERS_READDR");
      String[] receiveAddrList = (USERS_READDR != null) ? USERS_READDR.split(",") : null;
      entity.setReceiveAddress(receiveAddrList);
      
      // An active absence overrides the auto-reply settings above. Reply is forced on, and its
      // text is replaced by USERS_ABSENT_RESTMT. Absence is checked only when both dates are
      // present.
      if("Y".equals(result.getString("USERS_ABSENT"))) {
        String USERS_ABSENT_SDATE = result.getString("USERS_ABSENT_SDATE");
        String USERS_ABSENT_EDATE = result.getString("USERS_ABSENT_EDATE");
        if(USERS_ABSENT_SDATE != null && USERS_ABSENT_EDATE != null) {
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.KOREA);
          Date curDate = new Date();
          // Start is inclusive and end is exclusive, with one day (86,400,000 ms) added to the
          // end. An end value of midnight therefore keeps the reply on until midnight of the
          // following day. A value that does not parse throws ParseException, which is rewrapped
          // below.
          if(curDate.getTime() >= formatter.parse(USERS_ABSENT_SDATE).getTime() && curDate.getTime() < (formatter.parse(USERS_ABSENT_EDATE).getTime() + (60 * 60 * 24 * 1000))) {
            entity.setReply(true);
            entity.setReplyData(result.getString("USERS_ABSENT_RESTMT"));
          }
        }
      }
      
      // The column is in megabytes: 50 becomes 50*1024*1024 = 52,428,800 bytes. A SQL NULL reads
      // as 0, and valid() then rejects every user.
      entity.setMaxVolume(result.getLong("USERS_MAX_VOLUME") * 1024 * 1024);
      // Usage is measured from the home directory on disk each time a bean is built, so this step
      // takes longer as the mailbox grows.
      entity.setUserVolume(FileTool.getDirectorySize(entity.getHome()));
    }
    catch (SQLException e) {
      throw e;
    }
    catch (Exception e) {
      throw new SQLException(e.toString());
    }
    
    return entity;
  }

  /**
   * 사용자 빈 생성
   * 
   * @param idx ID
   * @return 사용자 빈
   * @exception SQLException 데이터 처리 에러
   */
  public RenewalUserBean selectUserBean(String idx) throws SQLException {
    // Stays null when no row matches, so callers get null for an unknown id. Only the first row is
    // used.
    RenewalUserBean entity = null;
    ResultSet result = null;
    PreparedStatement statement = null;

    StringBuffer query = new StringBuffer();
    
    try{
      query.append("SELECT ");
      query.append("USERS_IDX, USERS_ID, USERS_PASSWD, DOMAIN, USERS_HOMEDIR, ");
      query.append("USERS_NAME, USERS_ENGNAME, USERS_NICKNAME, USERS_USENAME, ");
      query.append("USERS_AUTORE, USERS_AUTORESTMT, USERS_ABSENT, USERS_ABSENT_SDATE, ");
      query.append("USERS_ABSENT_EDATE, USERS_ABSENT_RESTMT, USERS_OPT_FWD, USERS_OPT_FWD_SAVE, ");
      query.append("USERS_FWD_LIST, USERS_READDR, ");
      // Only the exact lowercase value mysql selects DATE_FORMAT. Any other value gets the TO_CHAR
      // form.
      if(database.equals("mysql")) {
        query.append("DATE_FORMAT(USERS_ABSENT_SDATE, '%Y-%c-%e %T') USERS_ABSENT_SDATE, ");
        query.append("DATE_FORMAT(USERS_ABSENT_EDATE, '%Y-%c-%e %T') USERS_ABSENT_EDATE, ");
      }
      else {
        query.append("TO_CHAR(USERS_ABSENT_SDATE,'YYYY-MM-DD HH24:MI:SS') USERS_ABSENT_SDATE, ");
        query.append("TO_CHAR(USERS_ABSENT_EDATE,'YYYY-MM-DD HH24:MI:SS') USERS_ABSENT_EDATE, ");
      }
      query.append("USERS_MAX_VOLUME, USERS_CUR_VOLUME ");
      query.append("FROM USERS ");
      query.append("WHERE USERS_IDX = ? ");
      
      statement = this.connection.prepareStatement(query.toString());
      synchronized(statement) {
        statement.clearParameters();
        statement.setString(1, idx);
      }
      
      // The query runs through the JDFPreparedStatement wrapper, which is given this object and
      // the SQL text along with the prepared statement.
      JDFPreparedStatement jdfstatement = new JDFPreparedStatement(this, query.toString(), statement);
      
      result = jdfstatement.executeQuery();
      
      if( result.next()) {
        entity = makeBean(result);
      }
    }
    finally {
      // Close errors are swallowed so they cannot hide an exception already thrown by the query or
      // makeBean.
      try {
        if (result != null) result.close();
        if (statement != null) statement.close();
      } catch (SQLException ignored) { }
      result = null;
      statement = null;
    }

    return entity;
  }

  /**
   * 사용자 직원정보 존재 여부
   * 
   * @param idx ID
   * @return 존재 여부
   * @exception SQLException 데이터 처리 에러
   */
  public boolean selectUserExists(String idx) throws  SQLException {
    ResultSet result = null;
    // Stays 0 unless a count is read, which makes the method answer false.
    int nNum = 0;
    PreparedStatement statement = null;

    StringBuffer query = new StringBuffer();
    
    try {
      query.append("SELECT ");
      query.append("COUNT(USERS_IDX) ");
      query.append("FROM USERS ");
      query.append("WHERE USERS_IDX = ? ");

      statement = this.connection.prepareStatement(query.toString());
      synchronized(statement) {
        statement.clearParameters();
        statement.setString(1, idx);
      }
      
      JDFPreparedStatement jdfstatement = new JDFPreparedStatement(this, query.toString(), statement);
      
      result = jdfstatement.executeQuery();
      
      // COUNT returns one row even when nothing matches, so nNum becomes 0 for an unknown id.
      if(result.next()) {
        nNum = result.getInt(1);
      }      
    }
    finally {
      // Each close is guarded on its own. If prepareStatement failed, result and statement are
      // still null, and the resulting NullPointerException is caught and ignored.
      try { result.close(); } catch (Exception e){}
      try { statement.close(); } catch (Exception e){}
    }

    // Any positive count, including duplicates, means the user exists.
    if (nNum > 0) {
      return true;
    }
    else {
      return false;
    }
  }
  
}
