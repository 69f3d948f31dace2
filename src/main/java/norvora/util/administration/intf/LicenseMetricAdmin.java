/*
 * Counts the rows of the users table over the connection of the server call on this thread and
 * returns the count wrapped for the client.
 */
package norvora.util.administration.intf;

import norvora.util.internal.security.struct.LongWrapperStruct;
import norvora.util.transaction.TransactionInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Licence metrics of the users table.
 */
public final class LicenseMetricAdmin {

  private LicenseMetricAdmin() {
  }

  /** The number of users. */
  public static LongWrapperStruct getUserCount() throws SQLException {
    // The connection belongs to the thread's TransactionInfo, which closes it, so only the
    // statement and result set are closed here.
    try (Statement statement = TransactionInfo.getInfo().getConnection().createStatement();
        ResultSet count = statement.executeQuery("SELECT COUNT(*) FROM users")) {
      // COUNT(*) always yields exactly one row, so the result of next() needs no check.
      count.next();
      return new LongWrapperStruct(count.getLong(1));
    }
  }
}
