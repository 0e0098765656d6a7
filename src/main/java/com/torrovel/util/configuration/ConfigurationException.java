package com.torrovel.util.configuration;

import com.torrovel.util.CascadingException;

/**
 * ConfigurationException
 */
public final class ConfigurationException extends CascadingException
{
   /**
    * constructor with message parameter
    * @param a_msg message string
    */
   public ConfigurationException(String a_msg) {
      // Delegates with a null cause, so both constructors share one path.
      this(a_msg, null);
   }

   public ConfigurationException(String a_msg, Throwable a_throwable) {
      super(a_msg, a_throwable);
   }
}
