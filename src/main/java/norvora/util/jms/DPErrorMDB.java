/*
 * Consumes the DPError queue and repackages a failed deferred-processing message for the DP error
 * handler. Only messages whose JMS type equals MessageType.kDPEnactment are accepted, and their
 * three map entries are passed on as raw strings. A failure here goes to NorvoraDeadMessageQueue,
 * the last stage after DPEnactment and DPError. isErrorDestination returns true, which marks this
 * bean as an error consumer.
 */
package norvora.util.jms;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;

import javax.annotation.security.RunAs;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * This Class implements the MDB which subscribes to the DP Error queue, which
 * receives messages that failed in the DP Enactment queue.
 */
@MessageDriven(name = "DPErrorMDB",
    description = "Bean that services the DPError queue",
    messageListenerInterface = MessageListener.class,
    activationConfig = {  
      @ActivationConfigProperty (propertyName = "destinationType", propertyValue = "javax.jms.Queue")})
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
@RunAs("mdbuser")
public class DPErrorMDB extends NorvoraQueueMDB {

  /**
   * Generated SUID
   */
  private static final long serialVersionUID = 1L;

  @Override
  protected String getDestinationName() {
    return "DPError";
  }

  @Override
  protected String getErrorDestinationName() {
    return "NorvoraDeadMessageQueue";
  }

  @Override
  protected String getMessageHandler() {
    return "norvora.util.internal.deferredprocessing.intf.DPQueueHandler.handleDPError";
  }

  @Override
  protected Object[] convertMessageToParameters(
      Message message)
      throws AppException {

    Object[] parameters = null;
    String firstMessageItem = null;
    String secondMessageItem = null;
    String thirdMessageItem = null;
    try {
      MapMessage mapMessage = (MapMessage) message;
      // Get message type of the original message
      String messageType = message.getJMSType();
      // The constant is the receiver of equals, so a message with no JMS type is rejected through
      // the else branch rather than failing on a null.
      if (MessageType.kDPEnactment.equals(messageType)) {
        // First parameter dpProcessName
        firstMessageItem = mapMessage.getString(
            "DPProcessName");
        // Second parameter dpProcessInstanceDataID
        secondMessageItem = mapMessage.getString(
            "DPProcessInstanceDataID");
        // Third parameter errorHandler
        thirdMessageItem= mapMessage.getString(
            "ErrorHandler");
      } else {
        // This exception is thrown without a cause; because it is not a JMSException, the catch
        // below lets it pass unchanged.
        throw new AppException(INFRASTRUCTURE.ID_ERR_UNREADABLE_MESSAGE);
      }
      // Holds five positional entries: message ID, JMS type, then process name, instance data ID
      // and error handler. The ID is left as text, so no NumberFormatException can arise here,
      // unlike in DPEnactmentMDB.
      parameters = new Object[] {
          // Message ID
          getMessageID(),
          // Message Type
          messageType,
          // First parameter
          firstMessageItem,
          // Second parameter
          secondMessageItem,
          // Third parameter
          thirdMessageItem
      };
    } catch (final JMSException e) {
      throw new AppException(INFRASTRUCTURE.ID_ERR_UNREADABLE_MESSAGE, e);
    }
    return parameters;
  }

  @Override
  protected boolean isErrorDestination() {
    return true;
  }
}
