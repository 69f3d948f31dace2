package norvora.util.jms;

import norvora.util.resources.Trace;

import javax.annotation.Resource;
import javax.ejb.EJBException;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * The base of the queue message-driven beans: a message whose conversion or handler fails is sent,
 * with its JMS type and all its entries, to the error destination.
 */
public abstract class NorvoraQueueMDB extends NorvoraTopicMDB {

  private static final long serialVersionUID = 1L;

  /**
   * Injected by the container. It is used only to send failed messages on.
   */
  @Resource
  private ConnectionFactory connectionFactory;

  /** The queue that failed messages go to. */
  protected abstract String getErrorDestinationName();

  /** True when the bean's queue is itself an error queue. */
  protected abstract boolean isErrorDestination();

  @Override
  protected void handleFailure(final Message message, final Exception e) {
    // isErrorDestination changes only the log wording. A message that fails on an error queue is
    // still sent to getErrorDestinationName.
    Trace.kTopLevelLogger.warn((isErrorDestination() ? "Failed message " : "Message ")
        + getMessageID() + " on " + getDestinationName() + " failed; it goes to "
        + getErrorDestinationName(), e);
    // Opens a connection for each failed message. Closing it also closes the session and producer.
    try (Connection connection = connectionFactory.createConnection()) {
      final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      // The message object is resent as it is, so its JMS type and properties go with it.
      session.createProducer(session.createQueue(getErrorDestinationName())).send(message);
    } catch (final JMSException jmse) {
      // A failed send escapes onMessage as EJBException, so the container sees the failure.
      throw new EJBException(jmse);
    }
  }
}
