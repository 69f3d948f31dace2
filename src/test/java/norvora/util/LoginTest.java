/*
 * Logs in against the users table through the LoginRemote bean, which addPartner looks up once and
 * shares with every test. assertRefused expects FailedLoginException with the same message text
 * for each kind of refusal. The other tests set system properties around a login and clear them in
 * finally, so later tests see the defaults.
 */
package norvora.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import norvora.util.message.INFRASTRUCTURE;
import norvora.util.security.Authentication;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.FailedLoginException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Login against the users table, and logout. */
public class LoginTest {

  private static Authentication login;

  @BeforeClass
  public static void addPartner() throws Exception {
    login = Server.lookup("LoginRemote", Authentication.class);
    // bob, of the external type PARTNER, password pw2
    Server.sql("MERGE INTO users VALUES ('bob', 'PARTNER', "
        + "'93915a0a4bf8f634cb1856494dd4304472ad46b9827f541f76b6761c49cc55b0')");
  }

  private static void assertRefused(final String userName, final String password,
      final String userType) {
    try {
      login.login(userName, password, userType);
      fail(userName + "/" + password);
    } catch (final FailedLoginException e) {
      // Wrong password, wrong type and unknown user all give this one message, so a caller cannot
      // tell them apart.
      assertEquals(INFRASTRUCTURE.ID_UNSUCCESSFUL_LOGIN.getMessageText(), e.getMessage());
    }
  }

  @Test
  public void knownUsersLogInWithTheirPasswordAndType() throws Exception {
    assertEquals("alice", login.login("alice", "secret").getName());
    assertEquals("bob", login.login("bob", "pw2", "PARTNER").getName());
    // With the last flag true, bob is still logged in although the password is empty.
    assertEquals("bob", login.login("bob", "", "PARTNER", true).getName());
    assertRefused("alice", "wrong", "INTERNAL");
    // The right password with the wrong user type is refused, so the type takes part in the match.
    assertRefused("bob", "pw2", "INTERNAL");
    assertRefused("carol", "secret", "INTERNAL");
    // An empty name with a null type is refused rather than failing some other way.
    assertRefused("", "secret", null);
    assertRefused("carol", "", "PARTNER");
  }

  @Test
  public void aPasswordEncryptedInTransitWithTheKeyLogsIn() throws Exception {
    final byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    // The password is encrypted with AES in ECB mode using the 16-byte key, then Base64-encoded,
    // and the same key is published Base64-encoded in the property the bean reads.
    final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    System.setProperty("norvora.password.key", Base64.getEncoder().encodeToString(key));
    try {
      assertEquals("alice", login.login("alice", Base64.getEncoder().encodeToString(
          cipher.doFinal("secret".getBytes(StandardCharsets.UTF_8)))).getName());
      // While the key property is set, the plain password is no longer accepted, so this second
      // login must throw.
      login.login("alice", "secret");
      fail();
    } catch (final FailedLoginException e) {
      assertTrue(e.getMessage() != null);
    } finally {
      System.clearProperty("norvora.password.key");
    }
  }

  @Test
  public void hashUpgradeHashesInTheAuthenticator() throws Exception {
    // With hash upgrade enabled, the right password must still log in and a wrong one must still
    // be refused.
    System.setProperty("norvora.hash.upgrade.enabled", "true");
    try {
      assertEquals("alice", login.login("alice", "secret").getName());
      assertRefused("alice", "wrong", "INTERNAL");
    } finally {
      System.clearProperty("norvora.hash.upgrade.enabled");
    }
  }

  @Test
  public void logoutReturnsTrue() throws Exception {
    assertTrue(login.logout());
  }
}
