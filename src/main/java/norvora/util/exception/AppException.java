package norvora.util.exception;

import norvora.util.message.INFRASTRUCTURE;

/**
 * An application failure that carries a message of the catalogue and, where there is one, its cause.
 */
public class AppException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The exception's message is the catalogue text. A null message throws NullPointerException.
   */
  public AppException(final INFRASTRUCTURE message) {
    super(message.getMessageText());
  }

  public AppException(final INFRASTRUCTURE message, final Throwable cause) {
    super(message.getMessageText(), cause);
  }
}
