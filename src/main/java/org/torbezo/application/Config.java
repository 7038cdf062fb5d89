package org.torbezo.application;

/**
 * The application configuration.
 */
public final class Config {

  /**
   * Whether the application should be debuggable.
   */
  public static final boolean DEBUG = false;
  
  /**
   * The public key used by Google Play to verify application licenses.
   */
  public static final String BASE64_PUBLIC_KEY =
      "YOUR_BASE64_PUBLIC_KEY";
  
}
