/*
 * Holds the top-level logger and trace checks; the level is compared against the setting on each
 * call.
 */
package norvora.util.resources;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trace levels and loggers. The level is the setting norvora.trace.level (0 by default).
 */
public final class Trace {

  public static final int kTraceVerbose = 3;

  public static final Logger kTopLevelLogger = LoggerFactory.getLogger("norvora");

  private Trace() {
  }

  public static boolean atLeast(final int level) {
    // The setting is reread on every call, so changing it takes effect at once; a non-numeric
    // value throws NumberFormatException.
    return Integer.parseInt(Configuration.getProperty("norvora.trace.level", "0")) >= level;
  }

  public static String exceptionStackTraceAsString(final Throwable throwable) {
    return ExceptionUtils.getStackTrace(throwable);
  }
}
