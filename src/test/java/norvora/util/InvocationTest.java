/*
 * Drives the named-method entry points. invoke serializes each argument, passes the array with a
 * locale and two optional user names to invokeLocal, and deserializes the reply. assertInvokes
 * runs one set of checks against both bean kinds: a built-in method, the user the call runs as,
 * and an unknown method or class. Two more tests check that a failing call is rolled back and that
 * a wrong password is refused.
 */
package norvora.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import norvora.util.exception.SvrRemoteException;
import norvora.util.internal.security.struct.LongWrapperStruct;
import norvora.util.invoke.AsyncMethod;
import norvora.util.invoke.Method;

import javax.naming.AuthenticationException;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.Test;

/** EJBMethod and AsyncMethod invoke a named server method. */
public class InvocationTest {

  private static final String kUserCount =
      "norvora.util.administration.intf.LicenseMetricAdmin.getUserCount";

  private static Object invoke(final Object bean, final String methodName,
      final String customUserId, final String deferredUserName, final Object... arguments)
      throws SvrRemoteException {
    final byte[][] serialized = new byte[arguments.length][];
    for (int i = 0; i < arguments.length; i++) {
      // Each argument must be Serializable, or the cast throws ClassCastException before anything
      // is sent.
      serialized[i] = SerializationUtils.serialize((java.io.Serializable) arguments[i]);
    }
    // Any bean that is not a Method is cast to AsyncMethod, so passing anything else fails with
    // ClassCastException.
    final byte[] result = bean instanceof Method
        ? ((Method) bean).invokeLocal("en", methodName, serialized, customUserId, deferredUserName)
        : ((AsyncMethod) bean).invokeLocal("en", methodName, serialized, customUserId,
            deferredUserName);
    return result == null ? null : SerializationUtils.deserialize(result);
  }

  private static void assertInvokes(final Object bean) throws Exception {
    // Setting a column to itself changes nothing, but executeUpdate still returns the number of
    // rows matched, so this counts the users table.
    final int users = Server.sql("UPDATE users SET user_type = user_type");
    assertEquals(users, ((LongWrapperStruct) invoke(bean, kUserCount, null, null)).value);
    assertEquals("alice:a1", invoke(bean, "norvora.util.Echo.echo", null, null, "a", 1));
    // A custom user id wins over the deferred name, and the next line shows the deferred name is
    // used when there is no custom id. With neither, the call runs as the caller, alice.
    assertEquals("custom:b2", invoke(bean, "norvora.util.Echo.echo", "custom", "deferred", "b", 2));
    assertEquals("deferred:c3", invoke(bean, "norvora.util.Echo.echo", null, "deferred", "c", 3));
    for (final String methodName : new String[] {"norvora.util.Echo.nothing",
        "norvora.util.Nothing.echo"}) {
      try {
        invoke(bean, methodName, null, null);
        fail(methodName);
      } catch (final SvrRemoteException e) {
        // For "norvora.util.Echo.nothing" the replace changes nothing, so the whole method name
        // must appear. For "norvora.util.Nothing.echo" it yields "norvora.util.Nothing", so only
        // the class name must appear.
        assertEquals(true, e.getMessage().contains(methodName.replace(".echo", "")));
      }
    }
  }

  @Test
  public void ejbMethodInvokesAsTheCallerOrTheUserGiven() throws Exception {
    assertInvokes(Server.lookup("EJBMethodRemote", Method.class));
  }

  @Test
  public void asyncMethodInvokesAsTheCallerOrTheUserGiven() throws Exception {
    assertInvokes(Server.lookup("AsyncMethodRemote", AsyncMethod.class));
  }

  @Test
  public void aFailedOnlineCallIsRolledBackAndReturnsItsMessage() throws Exception {
    try {
      invoke(Server.lookup("EJBMethodRemote", Method.class), "norvora.util.Echo.insertAndFail",
          null, null);
      fail();
    } catch (final SvrRemoteException e) {
      assertEquals("failed after the insert", e.getMessage());
    }
    // Deleting zero rows shows the insert made before the exception was undone.
    assertEquals(0, Server.sql("DELETE FROM users WHERE user_name = 'rolledback'"));
  }

  @Test(expected = AuthenticationException.class)
  public void theRealmRefusesAWrongPassword() throws Exception {
    // The container is already booted with alice seeded, so the refusal comes from the password,
    // not from a missing user.
    Server.context("alice", "wrong");
  }
}
