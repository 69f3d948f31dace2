/*
 * Consumes the WorkflowError queue, which WorkflowEnactmentMDB and WorkflowActivityMDB both name
 * as their error destination. It repackages each failed message for the workflow error handler.
 * The JMS type selects which map keys are read, and messages of any other type are rejected. Its
 * own failures go to NorvoraDeadMessageQueue, and isErrorDestination returns true to mark it as an
 * error consumer.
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
 * This Class implements the MDB which subscribes to the Workflow Error queue.
 */
@MessageDriven(name = "WorkflowErrorMDB",
    description = "Bean that services the WorkflowError queue",
    messageListenerInterface = MessageListener.class,
    activationConfig = {  
      @ActivationConfigProperty (propertyName = "destinationType", propertyValue = "javax.jms.Queue")})
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
@RunAs("mdbuser")
public class WorkflowErrorMDB extends NorvoraQueueMDB {

  /**
   * Generated SUID
   */
  private static final long serialVersionUID = 1L;

  @Override
  protected String getDestinationName() {
    return "WorkflowError";
  }

  @Override
  protected String getErrorDestinationName() {
    return "NorvoraDeadMessageQueue";
  }

  @Override
  protected String getMessageHandler() {
    return "norvora.util.internal.workflow.intf.WorkflowQueueHandler.handleWorkflowError";
  }

  @Override
  protected Object[] convertMessageToParameters(
      Message message)
      throws AppException {

    Object[] parameters = null;
    String firstMessageItem = null;
    String secondMessageItem = null;
    String thirdMessageItem = null;
    String fourthMessageItem = null;
    String fifthMessageItem = null;
    try {
      MapMessage mapMessage = (MapMessage) message;
      // Get message type of the original message
      String messageType = message.getJMSType();
      // Enactment errors fill three slots: process instance ID, workflow message type and an
      // optional manual retry count. The fourth and fifth slots stay null.
      if (MessageType.kWorkflowEnactment.equals(messageType)) {
        // First parameter
        firstMessageItem = mapMessage.getString(
            "WorkflowProcessInstanceID");
        // Second parameter
        secondMessageItem = mapMessage.getString("WorkflowMessageType");
        // A JMSException while reading the retry count is swallowed, so the slot stays null
        // instead of the message being rejected. A missing key already yields null without an
        // exception.
        try {
          // Third parameter
          thirdMessageItem = mapMessage.getString(
              "FailedMessageManualRetryCount");
        } catch (final JMSException jmse) {
          // Nothing to do, manual retry count is optional in message
        }
      } else if (MessageType.kActivityExecution.equals(messageType)) {
        // First parameter
        firstMessageItem = mapMessage.getString(
            "WorkflowActivityInstanceID");
        // Second parameter
        secondMessageItem = mapMessage.getString(
            "WorkflowProcessInstanceID");
        // Third parameter
        thirdMessageItem = mapMessage.getString("WorkflowIterationID");
        // Fourth parameter
        fourthMessageItem = mapMessage.getString("WorkflowMessageType");
        // Activity errors fill all five slots: activity instance ID, process instance ID,
        // iteration ID, workflow message type, and the optional retry count. As with enactment
        // errors, a failure reading the retry count is swallowed.
        try {
          // Fifth parameter
          fifthMessageItem = mapMessage.getString(
              "FailedMessageManualRetryCount");
        } catch (final JMSException jmse) {
          // Nothing to do, manual retry count is optional in message
        }
      } else {
        // Reached for any other type, including a message with no JMS type. The exception carries
        // no cause and passes through the JMSException catch unchanged.
        throw new AppException(INFRASTRUCTURE.ID_ERR_UNREADABLE_MESSAGE);
      }
      // Always holds seven positional entries whatever the type. For example, an enactment error
      // gives [ID, type, process ID, message type, retry count, null, null]. All map values stay
      // strings, so no number parsing can fail here.
      parameters = new Object[] {
          // Message ID
          getMessageID(),
          // Message Type
          mapMessage.getJMSType(),
          // First parameter
          firstMessageItem,
          // Second parameter
          secondMessageItem,
          // Third parameter
          thirdMessageItem,
          // Fourth parameter
          fourthMessageItem,
          // Fifth parameter
          fifthMessageItem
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
