/*
 * Receives cache invalidation notices through a non-durable topic subscription and turns each
 * MapMessage into the argument array for the handler string that getMessageHandler returns. The
 * container runs each delivery in a required, container-managed transaction, and downstream calls
 * run under the mdbuser role. Because the subscription is non-durable, notices published while
 * this bean is not connected are not delivered to it. No error destination is named here, unlike
 * the queue beans.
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
 * This Class implements the MDB which subscribes to the cache invalidation topic
 * so that caches can be invalidated.
 */
@MessageDriven(name = "CacheInvalidationEventMDB",
    description = "Bean that services cache invalidation topic",
    messageListenerInterface = MessageListener.class,
    activationConfig = {  
      @ActivationConfigProperty (propertyName = "destinationType", propertyValue = "javax.jms.Topic"),
      @ActivationConfigProperty (propertyName = "subscriptionDurability", propertyValue = "NonDurable")})
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
@RunAs("mdbuser")
public class CacheInvalidationEventMDB extends NorvoraTopicMDB {

  /**
   * Generated SUID
   */
  private static final long serialVersionUID = 1L;

  @Override
  protected String getDestinationName() {
    return "NorvoraCacheInvalidationTopic";
  }

  @Override
  protected String getMessageHandler() {
    return "norvora.util.internal.misc.intf.ClusterSafeReloadCache.handleCacheInvalidationMessage";
  }

  // Builds the array [cache name, version, scope] in that fixed position order. The version is
  // read as text and decoded, so "0x1F" yields 31 and "010" yields 8. Only NumberFormatException
  // and JMSException become the unreadable-message AppException. The two string entries are null
  // when their keys are absent.
  @Override
  protected Object[] convertMessageToParameters(
      Message message)
      throws AppException {

    Object[] parameters = null;
    try {
      MapMessage mapMessage = (MapMessage) message;
      Long cacheVersionNumber = Long.decode(mapMessage.getString(
          "CacheVersionNumber"));
      parameters = new Object[] {
          // Cache name key
          mapMessage.getString("CacheName"),
          // Cache version number
          cacheVersionNumber,
          // Invalidation scope
          mapMessage.getString("invalidationScope")};
    } catch (final NumberFormatException e) {
      throw new AppException(INFRASTRUCTURE.ID_ERR_UNREADABLE_MESSAGE, e);
    } catch (final JMSException e) {
      throw new AppException(INFRASTRUCTURE.ID_ERR_UNREADABLE_MESSAGE, e);
    }

    return parameters;
  }

}
