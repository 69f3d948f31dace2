/*
 * A stateless session bean, reachable through both its remote and local interfaces, that runs a
 * named method from Java-serialized arguments. invokeLocal decodes each byte array into an
 * argument object, passes the method name, arguments and user names to the inherited invoke, and
 * serializes the result back to bytes. Calls run in a container-managed transaction that is joined
 * or started as REQUIRED. The bean reports kDeferred as its transaction type to the base class.
 * Any failure while encoding or decoding becomes a SvrRemoteException built for the caller's
 * locale.
 */
package norvora.util.invoke;

import norvora.util.exception.SvrRemoteException;
import norvora.util.internal.NorvoraSessionBean;
import norvora.util.internal.HandleException;
import norvora.util.transaction.TransactionInfo;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Invokes methods asynchronously.
 */
@Stateless(name = "AsyncMethod", description = "Bean that asynchronously invokes methods")
@Remote(AsyncMethod.class)
@Local(AsyncMethodLocal.class)
@TransactionManagement(TransactionManagementType.CONTAINER)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@RolesAllowed("everyone")
@DeclareRoles("everyone")
public class AsyncMethodBean extends NorvoraSessionBean implements AsyncMethod, AsyncMethodLocal {

  /**
   * Serialization ID.
   */
  private static final long serialVersionUID = 1L;

  @Override
  protected TransactionInfo.TransactionType getTransactionType() {

    // This override tells the inherited NorvoraSessionBean code which transaction type this bean
    // uses.
    return TransactionInfo.TransactionType.kDeferred;

  }

  public void setSessionContext(final SessionContext context) {

    super.setOnlySessionContext(context);
  }

  @Override
  public byte[] invokeLocal(final String locale, final String methodName,
      final byte[][] serializedArguments, final String customUserId,
      final String deferredUserName) throws SvrRemoteException {

    // Every argument is decoded before the target method runs, so one bad byte array stops the
    // call before any work is done. A null entry arrives as a null argument.
    final Object[] arguments = deserializeObjects(locale, serializedArguments);
    final Object returnValue = invoke(locale, methodName, arguments, customUserId, deferredUserName);

    // A null return value comes back as a null byte array rather than a serialized null.
    return serializeObject(locale, returnValue);
  }

  static byte[] serializeObject(final String programLocale, final Object object)
  throws SvrRemoteException {

    try {
      // Null short-circuits here, so callers must treat a null array as "no value".
      if (object == null) {
        return null;
      }

      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final ObjectOutputStream oos = new ObjectOutputStream(bos);
      // The object and everything it references must be Serializable. Otherwise writeObject
      // throws, and the catch below turns that into a SvrRemoteException.
      oos.writeObject(object);

      return bos.toByteArray();
    } catch (final Throwable e) {
      throw HandleException.getRemoteException(e, programLocale);
    }
  }

  static Object[] deserializeObjects(final String programLocale,
      final byte[][] serializedObjects) throws SvrRemoteException {

    try {
      // The output matches the input position for position: for example, {bytesOfA, null} decodes
      // to {A, null}. A null outer array throws inside the try and is converted like any other
      // failure.
      final Object[] objects = new Object[serializedObjects.length];
      for (int i = 0; i < serializedObjects.length; i++) {
        if (serializedObjects[i] == null) {
          objects[i] = null;
        } else {
          objects[i] = SerializationUtils.deserialize(serializedObjects[i]);
        }
      }
      return objects;
    } catch (final Throwable e) {
      // Corrupt bytes or classes that cannot be loaded make SerializationUtils.deserialize fail,
      // and that failure is reported in the caller's locale.
      throw HandleException.getRemoteException(e, programLocale);
    }
  }
}
