package norvora.util.exception;

/**
 * The failure of a server call as its client sees it: the message of the root cause.
 */
public class SvrRemoteException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The message is the root cause's message, or its toString when that is null.
   */
  public SvrRemoteException(final String message) {
    super(message);
  }
}
