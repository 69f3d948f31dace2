/*
 * A stateless session bean that runs a named method given Java-serialized arguments and returns
 * the serialized result, reachable through both its remote and local interfaces. invokeLocal
 * decodes the arguments, hands them to the inherited invoke together with the locale and user
 * names, then encodes the return value. Transactions are bean-managed, and no transaction
 * attribute is declared. The bean reports kOnline as its transaction type to the base class.
 * Encoding and decoding failures surface as SvrRemoteException for the given locale.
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
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Implements the <code>Method</code> remote interface.
 */
@Stateless(name = "EJBMethod", description = "Bean that invokes Norvora methods")
@Remote(Method.class)
@Local(MethodLocal.class)
@TransactionManagement(TransactionManagementType.BEAN)
@RolesAllowed("everyone")
@DeclareRoles("everyone")
public class EJBMethodBean extends NorvoraSessionBean implements Method, MethodLocal {

  /**
   * Serialization ID.
   */
  private static final long serialVersionUID = 1L;

  @Override
  protected TransactionInfo.TransactionType getTransactionType() {

    // With bean-managed transactions, this value is what tells the inherited code how to treat the
    // call transactionally.
    return TransactionInfo.TransactionType.kOnline;

  }

  @Override
  public byte[] invokeLocal(final String locale, final String methodName,
      final byte[][] serializedArguments, final String customUserId,
      final String deferredUserName) throws SvrRemoteException {

    // Decoding finishes before invoke is called, so a malformed argument means the named method
    // never runs.
    final Object[] arguments = deserializeObjects(locale, serializedArguments);
    final Object returnValue = invoke(locale, methodName, arguments, customUserId, deferredUserName);

    // A null result is returned as a null byte array.
    return serializeObject(locale, returnValue);
  }

  static byte[] serializeObject(final String programLocale, final Object object)
  throws SvrRemoteException {

    try {
      // No stream is created for null. The null result is passed straight back.
      if (object == null) {
        return null;
      }

      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final ObjectOutputStream oos = new ObjectOutputStream(bos);
      // writeObject requires a Serializable object graph. A NotSerializableException is caught
      // below and converted.
      oos.writeObject(object);

      return bos.toByteArray();
    } catch (final Throwable e) {
      throw HandleException.getRemoteException(e, programLocale);
    }
  }

  static Object[] deserializeObjects(final String programLocale,
      final byte[][] serializedObjects) throws SvrRemoteException {

    try {
      // Each slot i of the result holds the decoded form of slot i of the input, and null slots
      // stay null. A null outer array fails inside the try and is converted.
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
      // Throwable is caught, so both bad data and Errors reach the caller as SvrRemoteException.
      throw HandleException.getRemoteException(e, programLocale);
    }
  }

}
