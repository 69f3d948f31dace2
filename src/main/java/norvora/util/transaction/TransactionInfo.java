package norvora.util.transaction;

import java.sql.Connection;
import java.sql.SQLException;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * The transaction, connection, locale and user of the server call that runs on this thread.
 * Where the bean manages its own transactions, begin, commit and rollback drive its
 * UserTransaction; otherwise the container runs the transaction.
 */
public final class TransactionInfo {

  /** How a call's work is run: online, for a waiting client, or deferred. */
  public enum TransactionType {
    kOnline, kDeferred
  }

  /** The container's DataSource of the users and the application's data. */
  private static final String kDataSourceName = "openejb:Resource/norvoraDS";

  private static final ThreadLocal<TransactionInfo> kInfo = new ThreadLocal<TransactionInfo>();

  private final EJBContext context;

  private final UserTransaction userTransaction;

  private final String user;

  private String programLocale;

  private Connection connection;

  private TransactionInfo(final Object bean, final EJBContext context, final String user) {
    // Read from the bean's runtime class. Without BEAN management, userTransaction is null and
    // begin, commit and rollback do nothing.
    final TransactionManagement management = bean.getClass().getAnnotation(
        TransactionManagement.class);
    this.context = context;
    // getUserTransaction is allowed only for beans that manage their own transactions, hence the
    // check.
    this.userTransaction = management != null
        && management.value() == TransactionManagementType.BEAN ? context.getUserTransaction() : null;
    this.user = user;
  }

  public static void setTransactionInfo(final TransactionType type, final Object bean,
      final EJBContext context, final String user) {
    // Replaces any info already on this thread. The new info starts with no connection.
    kInfo.set(new TransactionInfo(bean, context, user));
  }

  public static TransactionInfo getInfo() {
    return kInfo.get();
  }

  public void begin() {
    // Failures are wrapped as EJBException. For example, begin throws NotSupportedException when a
    // transaction is already active on this thread.
    try {
      if (userTransaction != null) {
        userTransaction.begin();
      }
    } catch (final Exception e) {
      throw new EJBException(e);
    }
  }

  public void commit() {
    try {
      if (userTransaction != null) {
        userTransaction.commit();
      }
    } catch (final Exception e) {
      throw new EJBException(e);
    }
  }

  public void rollback() {
    try {
      // The status check lets rollback be called when begin never ran.
      if (userTransaction != null && userTransaction.getStatus() != Status.STATUS_NO_TRANSACTION) {
        userTransaction.rollback();
      }
    } catch (final Exception e) {
      throw new EJBException(e);
    }
  }

  /** The call's JDBC connection, taken from the DataSource when first asked for. */
  public Connection getConnection() throws SQLException {
    // Opened on first use and reused until closeConnection. Each instance belongs to one thread.
    if (connection == null) {
      try {
        connection = ((DataSource) new InitialContext().lookup(kDataSourceName)).getConnection();
      } catch (final NamingException e) {
        // A failed lookup is reported as SQLException, so callers handle a single exception type.
        throw new SQLException(e);
      }
    }
    return connection;
  }

  public void closeConnection() {
    try {
      if (connection != null) {
        connection.close();
      }
    } catch (final SQLException e) {
      throw new EJBException(e);
    } finally {
      // Cleared even when close fails, so the next getConnection opens a new connection.
      connection = null;
    }
  }

  public EJBContext getContext() {
    return context;
  }

  public String getUser() {
    return user;
  }

  public void setProgramLocale(final String programLocale) {
    this.programLocale = programLocale;
  }
}
