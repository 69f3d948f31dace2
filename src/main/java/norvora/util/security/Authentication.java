/*
 * Remote view of login and logout; each login overload adds one more option, and a rejected login
 * raises FailedLoginException.
 */
package norvora.util.security;

import java.security.Principal;

import javax.security.auth.login.FailedLoginException;

/**
 * Logs users into Norvora: the remote interface.
 */
public interface Authentication {

	Principal login(String userName, String password) throws FailedLoginException;

	Principal login(String userName, String password, String userType)
			throws FailedLoginException;

	Principal login(String userName, String password, String userType,
			boolean identityOnly) throws FailedLoginException;

	boolean logout();
}
