package norvora.util.invoke;

import norvora.util.exception.SvrRemoteException;

/**
 * Invokes Norvora methods in a deferred transaction: the remote interface.
 */
public interface AsyncMethod {

  /**
   * Runs methodName ("package.Class.method") with the serialized arguments as customUserId, else
   * deferredUserName, else the caller, and returns its serialized value.
   */
  byte[] invokeLocal(String locale, String methodName, byte[][] serializedArguments,
      String customUserId, String deferredUserName) throws SvrRemoteException;
}
