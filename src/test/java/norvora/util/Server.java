/*
 * Test fixture shared by all the tests. The first context call boots the container over an H2
 * in-memory database and an embedded broker, hooks a handler onto the "norvora" logger, and seeds
 * alice. Later calls only build a new JNDI context. sql and awaitLog give tests direct access to
 * the database and the captured log, and lookup always resolves beans as alice.
 */
package norvora.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Boots the module once in the embedded container, over an in-memory users table that holds
 * alice (password secret), and keeps what the module logs.
 */
final class Server {

  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the container and
   * each sql call see the same tables. INIT loads the schema from the classpath.
   */
  static final String kUrl = "jdbc:h2:mem:norvora;DB_CLOSE_DELAY=-1;"
      + "INIT=RUNSCRIPT FROM 'classpath:norvora-schema.sql'";

  /**
   * A copy-on-write list lets awaitLog iterate while container threads keep appending to it.
   */
  static final List<String> kLog = new CopyOnWriteArrayList<String>();

  private static EJBContainer container;

  private Server() {
  }

  /** A context of the container, logged in as user where one is given. */
  static synchronized Context context(final String user, final String password)
      throws NamingException, SQLException {
    // The container is created once per JVM. The method is synchronized, so concurrent first
    // callers do not boot it twice.
    if (container == null) {
      final Properties properties = new Properties();
      properties.put("norvoraDS.JdbcUrl", kUrl);
      properties.put("Default JMS Resource Adapter.BrokerXmlConfig",
          "broker:(vm://localhost)?useJmx=false&persistent=false");
      container = EJBContainer.createEJBContainer(properties);
      // The handler is added after the container starts, so only records logged from then on are
      // captured.
      Logger.getLogger("norvora").addHandler(new Handler() {
        @Override
        public void publish(final LogRecord record) {
          kLog.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
      });
      // alice is seeded after boot, so the container's own connection has already created the
      // schema.
      sql("INSERT INTO users VALUES ('alice', 'INTERNAL', "
          + "'2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b')");
    }
    final Properties properties = new Properties();
    properties.put(Context.INITIAL_CONTEXT_FACTORY,
        "org.apache.openejb.core.LocalInitialContextFactory");
    // With a null user the context carries no credentials. Otherwise the password is checked when
    // the InitialContext is built, which is how a wrong password raises AuthenticationException.
    if (user != null) {
      properties.put(Context.SECURITY_PRINCIPAL, user);
      properties.put(Context.SECURITY_CREDENTIALS, password);
    }
    return new InitialContext(properties);
  }

  static <T> T lookup(final String name, final Class<T> type) throws Exception {
    return type.cast(context("alice", "secret").lookup(name));
  }

  static int sql(final String statement) throws SQLException {
    try (Connection connection = DriverManager.getConnection(kUrl, "sa", "")) {
      return connection.createStatement().executeUpdate(statement);
    }
  }

  /** The first line logged that holds all the parts, waiting up to ten seconds for it. */
  static String awaitLog(final String... parts) throws InterruptedException {
    // The log is checked 100 times with 100 ms sleeps between checks, about ten seconds in all.
    // With no parts given, the first line logged matches.
    for (int i = 0; i < 100; i++) {
      for (final String line : kLog) {
        boolean all = true;
        for (final String part : parts) {
          // Using &= means every part must appear somewhere in the same line. Parts may be in any
          // order.
          all &= line.contains(part);
        }
        if (all) {
          return line;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("Not logged: " + String.join(", ", parts) + " in " + kLog);
  }
}
