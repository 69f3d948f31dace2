/*
 * Consumes the WorkflowEnactment queue, converting each MapMessage into arguments for the workflow
 * enactment handler. It also supplies an audit user ID built from the workflow process instance
 * ID. Failures are routed to WorkflowError, which is shared with WorkflowActivityMDB and consumed
 * by WorkflowErrorMDB. The container wraps each delivery in a required transaction and runs
 * downstream calls as mdbuser.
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
 * This Class implements the MDB which subscribes to the Workflow Enactment queue.
 */
@MessageDriven(name = "WorkflowEnactmentMDB",
    description = "Bean that services the WorkflowEnactment queue",
    messageListenerInterface = MessageListener.class,
    activationConfig = {  
      @ActivationConfigProperty (propertyName = "destinationType", propertyValue = "javax.jms.Queue")})
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
@RunAs("mdbuser")
public class WorkflowEnactmentMDB extends NorvoraQueueMDB {

  /**
   * Generated SUID
   */
  private static final long serialVersionUID = 1L;

  @Override
  protected String getDestinationName() {
    return "WorkflowEnactment";
  }

  @Override
  protected String getErrorDestinationName() {
    return "WorkflowError";
  }

  @Override
  protected String getMessageHandler() {
    return "norvora.util.internal.workflow.intf.WorkflowQueueHandler.handleWorkflowEnactmentMessage";
  }

  // Returns [message ID, process name, process instance ID] in that order. The instance ID is
  // parsed before the name is read, so a bad ID aborts before any other entry is fetched.
  @Override
  protected Object[] convertMessageToParameters(
      Message message)
      throws AppException {

    Object[] parameters = null;
    try {
      MapMessage mapMessage = (MapMessage) message;
      // Long.decode accepts hex and octal forms, and a non-numeric value gives an
      // unreadable-message AppException.
      Long workflowProcessInstanceID = Long.decode(mapMessage.getString(
          "WorkflowProcessInstanceID"));
      parameters = new Object[] {
          // Message ID
          getMessageID(),
          // workflow process name
          mapMessage.getString("WorkflowProcessName"),
          // Workflow process instance ID
          workflowProcessInstanceID
      };
    } catch (final NumberFormatException e) {
      throw new AppException(INFRASTRUCTURE.ID_ERR_UNREADABLE_MESSAGE, e);
    } catch (final JMSException e) {
      throw new AppException(INFRASTRUCTURE.ID_ERR_UNREADABLE_MESSAGE, e);
    }
    return parameters;

  }

  // Returns false, whereas WorkflowErrorMDB, which consumes this bean's error queue, returns true.
  @Override
  protected boolean isErrorDestination() {
    return false;
  }

  // Uses the same derivation as WorkflowActivityMDB: "7" becomes "WORKFLOW_7", and an absent key
  // gives "WORKFLOW_null". The value is not parsed, so a non-numeric ID that
  // convertMessageToParameters rejects still yields a user ID here.
  @Override
  protected String getCustomUserID(Message message) throws AppException {

    MapMessage mapMessage = (MapMessage) message;
    try {
      // The workflow process instance ID for the message
      String workflowProcessInstID = mapMessage.
          getString("WorkflowProcessInstanceID");
      // Add prefix for auditing
      workflowProcessInstID = "WORKFLOW_"
          + workflowProcessInstID;

      return workflowProcessInstID;
    } catch (JMSException e) {
      throw new AppException(INFRASTRUCTURE.ID_ERR_UNREADABLE_MESSAGE, e);
    }

  }
}
