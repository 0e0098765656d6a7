/*
 * Satisfies AuthManager without keeping any IP store. initStore does nothing, and add, remove,
 * update and exists answer false for any input. The Properties and the session time are only held.
 */
package com.torrovel.naramail.driver.unix;

import com.torrovel.naramail.driver.AuthManager;

import java.io.IOException;
import java.util.Properties;

/**
 * 유닉스 
 * 
 */
public class UnixAuthManager implements AuthManager {

  private long sessionTimer;
  private Properties info;

  public UnixAuthManager(Properties info) {
    this.info = info;

    // Default session length: 1000*60*20 = 1,200,000 ms, which is 20 minutes.
    this.sessionTimer = (1000 * 60 * 20);
  }

  public void initStore() throws IOException { }

  public void setSessionTimer(long millis) {
    this.sessionTimer = millis;
  }

  public boolean add(String ip) throws IOException {
    return false;
  }

  public boolean remove(String ip) throws IOException {
    return false;
  }

  public boolean update() throws IOException {
    return false;
  }

  /**
   * Reports false for every address, so no IP ever counts as known.
   */
  public boolean exists(String ip) throws IOException {
    return false;
  }

}
