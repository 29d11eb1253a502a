package net.dortenex.myfamily.logging;

import android.util.Log;

public class LogFactory {

  /**
   * Debug builds log to logcat; otherwise every call is silently dropped.
   */
  public static LogOutput create(boolean debug) {
    return debug ? new LogcatOutput() : new NullLogOutput();
  }

  private static class NullLogOutput implements LogOutput {

    @Override
    public void debug(String message, Object... args) {

    }

    @Override
    public void info(String message, Object... args) {

    }

    @Override
    public void warning(String message, Object... args) {

    }

    @Override
    public void error(String message, Object... args) {

    }

    @Override
    public void error(Throwable throwable, String message, Object... args) {

    }
  }

  private static class LogcatOutput implements LogOutput {

    // Method name two frames up the stack, used as the log tag
    private String getCallerName() {
      try
      {
        throw new Exception();
      }
      catch(Exception e)
      {
        // Index 2 skips this method and the LogcatOutput method, naming the method that called
        // the logger.
        return e.getStackTrace()[2].getMethodName();
      }
    }

    private String formatMessage(String message, Object... args) {
      // With no args the message is passed through unformatted, so a literal '%' is safe only
      // then.
      return args.length == 0 ? message : String.format(message, args);
    }

    @Override
    public void debug(String message, Object... args) {
      Log.d(getCallerName(), formatMessage(message, args));
    }

    @Override
    public void info(String message, Object... args) {
      Log.i(getCallerName(), formatMessage(message, args));
    }

    @Override
    public void warning(String message, Object... args) {
      Log.w(getCallerName(), formatMessage(message, args));
    }

    @Override
    public void error(String message, Object... args) {
      Log.e(getCallerName(), formatMessage(message, args));
    }

    @Override
    public void error(Throwable throwable, String message, Object... args) {
      Log.e(getCallerName(), formatMessage(message, args), throwable);
    }
  }
}
