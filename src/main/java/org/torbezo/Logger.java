package org.torbezo;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
  public final static boolean USE_LOG = false;
  private static String sGameObjectPath = "";
  private static String sMethodName = "";
  private static boolean sEnableLogging = false;

  /**
   * Logs a message.
   *
   * @param msg
   *          The message to print in the log.
   */
  public static void Log(String msg) {
    // Messages are dropped unless SetupLogger enabled logging and gave a non-empty object path and
    // method name.
    if (sEnableLogging && sGameObjectPath.length() > 0 && sMethodName.length() > 0) {
      // Delivered through the "org.torbezo.Logger" callback id, which SetupLogger registers
      // against the object path.
      Utility.PerformCallback("org.torbezo.Logger", sMethodName, msg);
    }
  }

  /**
   * Logs a message.
   *
   * @param tag
   *          The tag to associate with the message.
   * @param msg
   *          The message to print in the log.
   */
  public static void Log(String tag, String msg) {
    // The tag is ignored; only the message is forwarded.
    Log(msg);
  }

  /**
   * Logs an Exception.
   *
   * @param e
   *          The Exception to log to Log.
   */
  public static void LogException(Exception e) {
    LogException(e, "");
  }

  /**
   * Logs an Exception preceded by a user provided string.
   *
   * @param e
   *          The Exception to log to Log.
   * @param s
   *          The string to print before the error message. Suggested
   *          to pass a differentiating string if sharing a tag between
   *          multiple catches.
   */
  public static void LogException(Exception e, String s) {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    // An empty prefix leaves out the parenthesised label.
    if (s.length() > 0) {
      Log("EXCEPTION (" + s + ") " + sw.toString());
    } else {
      Log("EXCEPTION " + sw.toString());
    }
  }

  public static void SetupLogger(String gameObjectPath, String methodName, boolean enableLogging) {
    sGameObjectPath = gameObjectPath;
    sMethodName = methodName;
    sEnableLogging = enableLogging;
    // Registration has to come before the confirmation Log call, or PerformCallback finds no entry
    // for this id and drops it.
    Utility.setupCallback("org.torbezo.Logger", gameObjectPath);
    Log("Logger Succesfully setup.");
  }

  public static void Test() {
    Log("This is a Logger test.");
  }
};
