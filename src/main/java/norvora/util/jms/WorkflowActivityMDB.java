/*
 * Consumes the WorkflowActivity queue, turning each MapMessage into arguments for the workflow
 * activity handler. It also derives a per-message user ID for auditing from the process instance
 * ID. Failures are routed by name to WorkflowError, which WorkflowErrorMDB consumes, and
 * isErrorDestination returns false to mark this bean as a primary consumer. Transactions are
 * container-managed and required, and downstream calls run as mdbuser.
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
 * This Class implements the MDB which subscribes to the Workflow Activity queue.
 */
@MessageDriven(name = "WorkflowActivityMDB",
    description = "Bean that services the WorkflowActivity queue",
    messageListenerInterface = MessageListener.class,
    activationConfig = {  
      @ActivationConfigProperty (propertyName = "destinationType", propertyValue = "javax.jms.Queue")})
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
@RunAs("mdbuser")
public class WorkflowActivityMDB extends NorvoraQueueMDB {

  /**
   * Generated SUID
   */
  private static final long serialVersionUID = 1L;

  @Override
  protected String getDestinationName() {
    return "WorkflowActivity";
  }

  // Returns the process instance ID prefixed with WORKFLOW_, so "42" becomes "WORKFLOW_42". String
  // concatenation turns an absent key into "WORKFLOW_null" rather than an exception. Only
  // JMSException is mapped to the unreadable-message AppException.
  @Override
  protected String getCustomUserID(
      Message message)
      throws AppException {

    MapMessage mapMessage = (MapMessage) message;
    String processInstanceID;
    try {
      // The workflow process instance ID for the message
      processInstanceID = mapMessage
          .getString("WorkflowProcessInstanceID");
      // Add prefix for auditing
      processInstanceID = "WORKFLOW_"
          + processInstanceID;
    } catch (final JMSException e) {
      throw new AppException(INFRASTRUCTURE.ID_ERR_UNREADABLE_MESSAGE, e);
    }
    return processInstanceID;
  }

  @Override
  protected String getErrorDestinationName() {
    return "WorkflowError";
  }

  @Override
  protected String getMessageHandler() {
    return "norvora.util.internal.workflow.intf.WorkflowActivityQueueHandler.handleActivityMessage";
  }

  // Builds [message ID, activity instance ID, process instance ID, iteration ID, action] in that
  // order. The three IDs use new Long, which parses plain decimal only. So "010" gives 10 here but
  // 8 under the Long.decode used in WorkflowEnactmentMDB, and "0x10" fails with the
  // unreadable-message AppException.
  @Override
  protected Object[] convertMessageToParameters(
      Message message)
      throws AppException {

    Object[] parameters = null;
    try {
      MapMessage mapMessage = (MapMessage) message;
      Long activityInstanceID = new Long(mapMessage
          .getString("WorkflowActivityInstanceID"));
      Long processInstanceID = new Long(mapMessage
          .getString("WorkflowProcessInstanceID"));
      Long iterationID = new Long(mapMessage
          .getString("WorkflowIterationID"));
      // The action stays a string and is not checked against any set of values; an absent key
      // gives null.
      String action  = mapMessage.getString("WorkflowMessageType");
      parameters = new Object[] {
          // Message ID
          getMessageID(),
          // Activity Instance ID
          activityInstanceID,
          // Process Instance ID
          processInstanceID,
          // Iteration ID
          iterationID,
          // Action
          action
      };
    } catch (final NumberFormatException e) {
      throw new AppException(INFRASTRUCTURE.ID_ERR_UNREADABLE_MESSAGE, e);
    } catch (final JMSException e) {
      throw new AppException(INFRASTRUCTURE.ID_ERR_UNREADABLE_MESSAGE, e);
    }
    return parameters;
  }

  @Override
  protected boolean isErrorDestination() {
    return false;
  }

}
