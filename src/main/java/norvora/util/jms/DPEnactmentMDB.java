/*
 * Consumes the DPEnactment queue and converts each MapMessage into an argument array for the
 * deferred-processing handler named in getMessageHandler. Failed messages are routed by name to
 * the DPError queue, which DPErrorMDB consumes. isErrorDestination returns false, which marks this
 * bean as a primary consumer rather than an error consumer. Transactions are container-managed and
 * required, and downstream work runs as mdbuser.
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
 * This Class implements the MDB which subscribes to the DP Enactment queue.
 */
@MessageDriven(name = "DPEnactmentMDB",
    description = "Bean that services the DPEnactment queue",
    messageListenerInterface = MessageListener.class,
    activationConfig = {  
      @ActivationConfigProperty (propertyName = "destinationType", propertyValue = "javax.jms.Queue")})
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
@RunAs("mdbuser")
public class DPEnactmentMDB extends NorvoraQueueMDB {

  /**
   * Generated SUID
   */
  private static final long serialVersionUID = 1L;

  @Override
  protected String getDestinationName() {
    return "DPEnactment";
  }

  @Override
  protected String getErrorDestinationName() {
    return "DPError";
  }

  @Override
  protected String getMessageHandler() {
    return "norvora.util.internal.deferredprocessing.intf.DPQueueHandler.handleDPEnactmentMessage";
  }

  // Produces [message ID, process name, instance data ID] in that order. The ID is decoded before
  // the array is built, so a value such as "abc" aborts with the unreadable-message AppException
  // before the process name is read. A value of "0x10" is accepted as 16.
  @Override
  protected Object[] convertMessageToParameters(
      Message message)
      throws AppException {

    Object[] parameters = null;
    try {
      MapMessage mapMessage = (MapMessage) message;
      Long dpProcessInstanceDataID = Long.decode(mapMessage.getString(
          "DPProcessInstanceDataID"));
      parameters = new Object[] {
          // Message ID
          getMessageID(),
          // DP process name
          mapMessage.getString("DPProcessName"),
          // DP process instance data ID
          dpProcessInstanceDataID};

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
