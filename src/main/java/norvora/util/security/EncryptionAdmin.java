package norvora.util.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The one-way hash of the stored passwords: SHA-256, as 64 lower-case hex digits.
 */
public final class EncryptionAdmin {

	private EncryptionAdmin() {
	}

	public static String encryptPassword(String password) {
		try {
			// Signum 1 keeps the number positive. %064x pads with leading zeros, so a digest that
			// starts with zero bytes still gives 64 digits.
			return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
					.digest(password.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
