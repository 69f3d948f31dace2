/*
 * Sends MapMessages through the container's embedded broker and checks, through Server.awaitLog,
 * which handler logged each one and with what values. Each send opens and closes its own
 * connection. boot has to run first, because connect only attaches to a broker the container has
 * already started. The last test reads back from the dead message queue instead of the log.
 */
package norvora.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/** The message-driven beans hand each message on, and failed ones to their error queue. */
public class MessageTest {

  @BeforeClass
  public static void boot() throws Exception {
    Server.context(null, null);
  }

  private static Connection connect() throws JMSException {
    // create=false attaches to the in-VM broker the container started and does not create a new
    // one. Without boot, the connection would fail.
    return new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
  }

  /** Sends a MapMessage of the JMS type with the entries (key, value, ...) as a producer does. */
  private static void send(final String destination, final String type, final String... entries)
      throws JMSException {
    try (Connection connection = connect()) {
      final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      final MapMessage message = session.createMapMessage();
      message.setJMSType(type);
      // Entries are read as key-value pairs, so an odd count throws ArrayIndexOutOfBoundsException
      // on the last key.
      for (int i = 0; i < entries.length; i += 2) {
        message.setString(entries[i], entries[i + 1]);
      }
      // The name picks the destination kind: names ending in "Topic" are sent to a topic, all
      // others to a queue.
      session.createProducer(destination.endsWith("Topic") ? session.createTopic(destination)
          : session.createQueue(destination)).send(message);
    }
  }

  @Test
  public void cacheInvalidationReachesTheCache() throws Exception {
    send("NorvoraCacheInvalidationTopic", null, "CacheName", "users", "CacheVersionNumber", "010",
        "invalidationScope", "cluster");
    // The expected 8 shows the version string is decoded with a leading zero read as octal, so
    // "010" becomes 8.
    Server.awaitLog("handleCacheInvalidationMessage [users, 8, cluster]");
  }

  @Test
  public void dpEnactmentReachesItsHandlerOrDPError() throws Exception {
    send("DPEnactment", "DPEnactment", "DPProcessName", "nightly", "DPProcessInstanceDataID",
        "0x1F");
    // The message ID is set by the broker and is not known in advance, so only its "ID:" prefix
    // and the rest of the line are matched. "0x1F" is expected as 31, read as hex.
    Server.awaitLog("handleDPEnactmentMessage [ID:", ", nightly, 31]");
    // "zz" cannot be read as a number, so the message is expected at handleDPError with its fields
    // as raw strings, including the ErrorHandler entry.
    send("DPEnactment", "DPEnactment", "DPProcessName", "weekly", "DPProcessInstanceDataID", "zz",
        "ErrorHandler", "retry");
    Server.awaitLog("handleDPError [ID:", ", DPEnactment, weekly, zz, retry]");
  }

  @Test
  public void workflowEnactmentRunsAsItsProcessOrGoesToWorkflowError() throws Exception {
    send("WorkflowEnactment", "WorkflowEnactment", "WorkflowProcessName", "approve",
        "WorkflowProcessInstanceID", "42");
    // The handler is expected to run as a user built from the process instance ID, here
    // WORKFLOW_42.
    Server.awaitLog("handleWorkflowEnactmentMessage [ID:", ", approve, 42] as WORKFLOW_42");
    send("WorkflowEnactment", "WorkflowEnactment", "WorkflowProcessInstanceID", "4x2",
        "WorkflowMessageType", "start", "FailedMessageManualRetryCount", "1");
    // "4x2" is not a number, so the message goes to handleWorkflowError. Fields the message lacks
    // come through as null.
    Server.awaitLog("handleWorkflowError [ID:", ", WorkflowEnactment, 4x2, start, 1, null, null]");
  }

  @Test
  public void workflowActivityRunsAsItsProcessOrGoesToWorkflowError() throws Exception {
    send("WorkflowActivity", "ActivityExecution", "WorkflowActivityInstanceID", "7",
        "WorkflowProcessInstanceID", "43", "WorkflowIterationID", "1", "WorkflowMessageType", "go");
    Server.awaitLog("handleActivityMessage [ID:", ", 7, 43, 1, go] as WORKFLOW_43");
    send("WorkflowActivity", "ActivityExecution", "WorkflowActivityInstanceID", "8",
        "WorkflowProcessInstanceID", "44", "WorkflowIterationID", "x", "WorkflowMessageType", "go");
    // Only the iteration ID "x" is not numeric, yet the whole message is sent to the error handler
    // with its other IDs left as strings.
    Server.awaitLog("handleWorkflowError [ID:", ", ActivityExecution, 8, 44, x, go, null]");
  }

  @Test
  public void errorQueuesSendOtherTypesToTheDeadMessageQueue() throws Exception {
    // Both error queues get a type their handlers do not take, so both messages should be moved to
    // the dead message queue.
    send("WorkflowError", "Other", "WorkflowProcessInstanceID", "45");
    send("DPError", "Other", "DPProcessName", "dead");
    try (Connection connection = connect()) {
      connection.start();
      final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      final javax.jms.MessageConsumer dead = session.createConsumer(session.createQueue(
          "NorvoraDeadMessageQueue"));
      // The two messages can arrive in either order, so their map keys are gathered into a set
      // before comparing.
      final Set<Object> entries = new HashSet<Object>();
      for (int i = 0; i < 2; i++) {
        // receive waits up to ten seconds and returns null on timeout, which would make the next
        // line fail with NullPointerException.
        final MapMessage message = (MapMessage) dead.receive(10000);
        assertEquals("Other", message.getJMSType());
        entries.addAll(Collections.list(message.getMapNames()));
      }
      assertEquals(new HashSet<Object>(Arrays.asList("WorkflowProcessInstanceID", "DPProcessName")),
          entries);
    }
  }
}
