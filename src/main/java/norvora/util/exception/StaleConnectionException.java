package norvora.util.exception;

import java.sql.SQLException;

/**
 * A database connection that has gone stale; the caller may retry on a new one.
 */
public class StaleConnectionException extends SQLException {

  private static final long serialVersionUID = 1L;

  /**
   * Keeps the cause's message and SQLState, so callers can inspect them as they would the
   * original.
   */
  public StaleConnectionException(final SQLException cause) {
    super(cause.getMessage(), cause.getSQLState(), cause);
  }
}
