package norvora.util.security;

import norvora.util.exception.StaleConnectionException;
import norvora.util.resources.Configuration;
import norvora.util.transaction.TransactionInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;

/**
 * Checks a user against the users table.
 */
public class NorvoraAuthenticator {

	private final boolean identityOnly;

	/**
	 * Package-private. Instances come from NorvoraAuthenticatorFactory.
	 */
	NorvoraAuthenticator(boolean identityOnly) {
		this.identityOnly = identityOnly;
	}

	/**
	 * True when a user of the name and type exists and, unless only its identity is checked, its
	 * stored password is the one given, hashed here first when hash upgrade is enabled.
	 */
	public boolean authenticateUser(String userName, String password,
			String userType) throws SQLException {
		try (PreparedStatement statement = TransactionInfo.getInfo().getConnection()
				.prepareStatement("SELECT password FROM users WHERE user_name = ? AND user_type = ?")) {
			statement.setString(1, userName);
			// A null or empty user type is looked up as INTERNAL.
			statement.setString(2, null == userType || userType.equals("") ? "INTERNAL" : userType);
			try (ResultSet user = statement.executeQuery()) {
				// An unknown user gives false, not an exception.
				if (!user.next()) {
					return false;
				}
				// With hash upgrade enabled, the stored value must be the hex SHA-256 of the
				// password; otherwise the given string is compared as it is. A null stored
				// password throws NullPointerException.
				return identityOnly || user.getString(1).equals(Configuration.isHashUpgradeEnabled()
						? EncryptionAdmin.encryptPassword(password) : password);
			}
		} catch (SQLNonTransientConnectionException | SQLRecoverableException e) {
			// Only connection-level failures become StaleConnectionException so the caller can
			// retry. Other SQLExceptions pass through unchanged.
			throw new StaleConnectionException(e);
		}
	}
}
