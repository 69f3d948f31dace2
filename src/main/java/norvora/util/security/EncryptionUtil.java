package norvora.util.security;

import norvora.util.resources.Configuration;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Undoes the encryption that a client puts on a password in transit: AES (ECB, PKCS5 padding)
 * with the key that the setting norvora.password.key holds in Base64, the result sent in Base64.
 * With no key set, the password is taken as sent.
 */
public final class EncryptionUtil {

	private EncryptionUtil() {
	}

	public static String decryptPassword(String password)
			throws GeneralSecurityException {
		String key = Configuration.getProperty("norvora.password.key", null);
		if (key == null) {
			return password;
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key must decode to 16, 24 or 32 bytes; otherwise InvalidKeyException, a
		// GeneralSecurityException, is thrown.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"));
		// Text that is not valid Base64 throws IllegalArgumentException, not
		// GeneralSecurityException. With the wrong key, decryption usually fails with
		// BadPaddingException.
		return new String(cipher.doFinal(Base64.getDecoder().decode(password)),
				StandardCharsets.UTF_8);
	}
}
