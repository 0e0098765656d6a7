/*
 * Splits an address at its first '@' into user and host, and rejects an address without '@' with a
 * ParseException.
 */
package com.torrovel.naramail.mailet;

import com.torrovel.util.ParseException;

import java.io.Serializable;

public class MailAddress implements Serializable {
  private String user = null;
  protected String host = null;
  
  public MailAddress(String address) throws ParseException {
    int at = address.indexOf('@');
    if (-1 == at) {
      throw new ParseException("not found '@' code");
    }
    // For example "a@b@c" gives user "a" and host "b@c", and "@x" gives an empty user.
    user = address.substring(0, at);
    host = address.substring(at+1);
  }
  
  public String getHost() {
    return host;
  }
  
  public String getUser() {
    return user;
  }
  
  public String toString() {
    return new StringBuffer(String.valueOf(user)).append("@").append(host).toString();
  }
  
}
