package norvora.util.jms;

import norvora.util.exception.AppException;
import norvora.util.internal.NorvoraSessionBean;
import norvora.util.resources.ProgramLocale;
import norvora.util.resources.Trace;
import norvora.util.transaction.TransactionInfo;

import java.io.Serializable;

import javax.annotation.Resource;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * The base of the message-driven beans: it converts each message to the parameters of its
 * handler, and invokes the handler in a deferred transaction as the message's user. A failure on
 * a topic is logged.
 */
public abstract class NorvoraTopicMDB implements MessageListener, Serializable {

  private static final long serialVersionUID = 1L;

  @Resource
  private MessageDrivenContext context;

  /**
   * Set on every message. An MDB instance handles one message at a time, so this value belongs to
   * the current message.
   */
  private String messageID;

  /** The destination that the bean listens on. */
  protected abstract String getDestinationName();

  /** The handler, as "package.Class.method". */
  protected abstract String getMessageHandler();

  protected abstract Object[] convertMessageToParameters(Message message) throws AppException;

  /** The user whom the handler runs as; null for the bean's caller. */
  protected String getCustomUserID(final Message message) throws AppException {
    return null;
  }

  /** The JMS message ID of the message being handled. */
  protected String getMessageID() {
    return messageID;
  }

  @Override
  public void onMessage(final Message message) {
    try {
      // Set first, so handleFailure can log the ID even when conversion fails.
      messageID = message.getJMSMessageID();
      // The handler name, parameters and user are evaluated before invoke. Their failures
      // therefore reach handleFailure without a transaction being set up.
      NorvoraSessionBean.invoke(TransactionInfo.TransactionType.kDeferred, this, context,
          ProgramLocale.getDefaultServerLocale(), getMessageHandler(),
          convertMessageToParameters(message), getCustomUserID(message), null);
    } catch (final Exception e) {
      // The exception is not rethrown, so the message counts as delivered. The topic base only
      // logs it; the queue base sends it on.
      handleFailure(message, e);
    }
  }

  /**
   * Override to route failed messages. The default only logs them.
   */
  protected void handleFailure(final Message message, final Exception e) {
    Trace.kTopLevelLogger.error("Message " + messageID + " on " + getDestinationName()
        + " failed", e);
  }
}
