/*
 * Server methods that the tests call by name. Each one reads the current user from
 * TransactionInfo: echo returns a string prefixed with that user, record puts one on the shared
 * kCalls queue, and insertAndFail writes a row and then throws. handleError puts task failures on
 * the same queue, so a test can wait on it for both outcomes.
 */
package norvora.util;

import norvora.util.timer.TimerCallback;
import norvora.util.timer.TimerTask;
import norvora.util.transaction.TransactionInfo;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Server methods that the tests invoke by name, and the error handler of their timed tasks.
 */
public class Echo implements TimerCallback {

  /**
   * The queue is unbounded and static, shared by every test in the JVM, so tests clear it before
   * relying on what they poll from it.
   */
  static final BlockingQueue<String> kCalls = new LinkedBlockingQueue<String>();

  public static String echo(final String text, final Integer number) {
    // The text and number are joined with nothing between them, so user alice with ("a", 1) gives
    // "alice:a1".
    return TransactionInfo.getInfo().getUser() + ":" + text + number;
  }

  public static void record(final String text) {
    kCalls.add(TransactionInfo.getInfo().getUser() + ":" + text);
  }

  public static void insertAndFail() throws SQLException {
    try (Statement statement = TransactionInfo.getInfo().getConnection().createStatement()) {
      statement.executeUpdate("INSERT INTO users VALUES ('rolledback', 'INTERNAL', 'x')");
    }
    // The throw comes after the insert has run, so the row is gone afterwards only if the caller's
    // transaction rolls back.
    throw new IllegalStateException("failed after the insert");
  }

  @Override
  public void handleError(final Exception exception, final TimerTask task) {
    // Recorded as "error:" + task name + ":" + message, so task "failing" gives
    // "error:failing:failed after the insert".
    kCalls.add("error:" + task.name + ":" + exception.getMessage());
  }
}
