/*
 * Converts any server-side throwable into the SvrRemoteException a client receives, logging the
 * full failure first and passing on only the root cause's text.
 */
package norvora.util.internal;

import norvora.util.exception.SvrRemoteException;
import norvora.util.resources.Trace;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Turns a server failure into the exception that its client receives.
 */
public final class HandleException {

  private HandleException() {
  }

  public static SvrRemoteException getRemoteException(final Throwable throwable) {

    // Logged at debug level because the client gets just a message and the stack trace would
    // otherwise be lost.
    Trace.kTopLevelLogger.debug("Server call failed", throwable);
    final Throwable rootCause = ExceptionUtils.getRootCause(throwable);
    final String message = rootCause.getMessage();
    // When the root cause has no message, its toString, the class name, is sent instead.
    return new SvrRemoteException(message != null ? message : rootCause.toString());
  }

  public static SvrRemoteException getRemoteException(final Throwable throwable,
      final String programLocale) {

    // Gives the same exception as the one-argument form.
    return getRemoteException(throwable);
  }
}
