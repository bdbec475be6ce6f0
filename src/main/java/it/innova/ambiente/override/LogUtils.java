/*
 * Five static methods share one tag-and-message signature and have empty bodies, so every call
 * returns immediately.
 */
package it.innova.ambiente.override;

/** Logging facade whose methods discard every message. */
public class LogUtils {
  /**
   * Both arguments go unused, so a null tag or message causes no error.
   */
  public static void d(String tag, String message) {}

  public static void e(String tag, String message) {}

  public static void i(String tag, String message) {}

  public static void v(String tag, String message) {}

  public static void w(String tag, String message) {}
}
