package net.dortenex.myfamily.logging;

/**
 * This interface must be implemented in every class were you want to plug in a custom logger.
 */
public interface LogOutput {
  /**
   * Each method takes a format string; args, when present, are applied as with String.format.
   */
  void debug(String message, Object... args);
  void info(String message, Object... args);
  void warning(String message, Object... args);
  void error(String message, Object... args);
  void error(Throwable throwable, String message, Object... args);
}
