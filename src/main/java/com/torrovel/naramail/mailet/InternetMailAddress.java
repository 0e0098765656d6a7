package com.torrovel.naramail.mailet;

import com.torrovel.util.ParseException;

/**
 * A mail address as SMTP receives it; in multi-domain mode RCPT sets its host to the domain it
 * belongs to.
 */
public class InternetMailAddress extends MailAddress {

  public InternetMailAddress(String address) throws ParseException {
    super(address);
  }

  public void setHost(String host) {
    // Replaces the host parsed from the address; nothing is parsed or checked here.
    this.host = host;
  }
}
