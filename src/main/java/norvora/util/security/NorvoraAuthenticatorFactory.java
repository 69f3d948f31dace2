package norvora.util.security;

/**
 * Gives the authenticator of a login.
 */
public final class NorvoraAuthenticatorFactory {

	private NorvoraAuthenticatorFactory() {
	}

	/**
	 * The authenticator of the users table, for every user type; with identityOnly it checks no
	 * password.
	 */
	public static NorvoraAuthenticator getAuthenticator(String userType,
			boolean identityOnly) {
		// Returns a new authenticator on each call. The user type is applied later, in
		// authenticateUser.
		return new NorvoraAuthenticator(identityOnly);
	}
}
