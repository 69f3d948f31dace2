package norvora.util.security;

import norvora.util.exception.StaleConnectionException;
import norvora.util.message.INFRASTRUCTURE;
import norvora.util.resources.Configuration;
import norvora.util.resources.ProgramLocale;
import norvora.util.resources.Trace;
import norvora.util.transaction.TransactionInfo;

import java.lang.reflect.Constructor;
import java.security.Principal;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.annotation.security.PermitAll;
import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.security.auth.login.FailedLoginException;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * This class is the concrete implementation for the Authentication.java
 * interface. In addition, it implements AuthenticationLocal.
 *
 * The principal constructor for the application server vendor is resolved in
 * create().
 */
@Stateless(name = "Login", description = "Authentication module")
@Remote(Authentication.class)
@Local(AuthenticationLocal.class)
@TransactionManagement(TransactionManagementType.BEAN)
public class LoginBean implements Authentication, AuthenticationLocal {

	private static final long serialVersionUID = 16705L;

	private Constructor<?> principalConstructor;

	/** The session context. */
	@Resource
	private SessionContext sessionContext;

	/**
	 * Resolves the vendor principal class once per bean instance; an unknown or null vendor falls
	 * back to NorvoraPrincipal. A missing class or String constructor fails bean creation with an
	 * EJBException.
	 */
	@PostConstruct
	public void create() {
		Class<?> principalClass;
		Class<?> parameters[] = new Class<?>[1];
		parameters[0] = String.class;

		try {

			String vendor = Configuration.getASVendor();

			if (vendor != null && vendor.equalsIgnoreCase("IBM")) { //$NON-NLS-1$
				principalClass = Class
						.forName("com.ibm.ws.security.common.auth.WSPrincipalImpl"); //$NON-NLS-1$
				principalConstructor = principalClass
						.getConstructor(parameters);

			} else if (vendor != null && vendor.equalsIgnoreCase("BEA")) //$NON-NLS-1$
			{
				principalClass = Class
						.forName("weblogic.security.principal.WLSUserImpl"); //$NON-NLS-1$
				principalConstructor = principalClass
						.getConstructor(parameters);

			} else {
				principalClass = Class
						.forName("norvora.util.security.NorvoraPrincipal"); //$NON-NLS-1$
				principalConstructor = principalClass
						.getConstructor(parameters);
			}

		} catch (ClassNotFoundException e) {

			throw new EJBException(e);
		} catch (NoSuchMethodException e) {

			throw new EJBException(e);
		}

	}

	/**
	 * login logs a user into Norvora.
	 */
	public @PermitAll Principal login(String userName, String password)
			throws FailedLoginException {
		// An omitted user type logs in as an internal user.
		return login(userName, password, "INTERNAL"); //$NON-NLS-1$

	}

	/**
	 * login logs a user into Norvora.
	 */

	public @PermitAll Principal login(String userName, String password,
			String userType) throws FailedLoginException {

		// Full authentication by default; identityOnly stays false.
		return login(userName, password, userType, false);

	}

	/**
	 * login logs a user into Norvora.
	 */
	public @PermitAll Principal login(String userName, String password,
			String userType, boolean identityOnly) throws FailedLoginException {

		// Start a transaction
		TransactionInfo.setTransactionInfo(
				TransactionInfo.TransactionType.kOnline, new LoginBeanTransaction(),
				sessionContext, null);
		NorvoraAuthenticator authenticator = NorvoraAuthenticatorFactory
				.getAuthenticator(userType, identityOnly);
		boolean isAuthenticated = false;
		TransactionInfo.getInfo().begin();
		TransactionInfo.getInfo().setProgramLocale(
				ProgramLocale.getDefaultServerLocale());

		try {
			String tempPassword = password;

			try {

				// The incoming password is decrypted first; the hash step below then works on the
				// plain text before it is passed to the authenticator.
				tempPassword = EncryptionUtil.decryptPassword(tempPassword);

				// A null, empty or "INTERNAL" user type is handled as an internal user.
				if (null == userType || userType.equals("")
						|| userType.equals("INTERNAL")) { //$NON-NLS-1$ //$NON-NLS-2$
					if (!Configuration.isHashUpgradeEnabled()) {
						tempPassword = EncryptionAdmin.encryptPassword(tempPassword);
					}
				} else {
					// External users are hashed here only when hash upgrade is off and the
					// configured security is absent or not a PublicAccessUser; otherwise the
					// decrypted password goes to the authenticator unchanged.
					ExternalAccessSecurity externalAccessSecurity = ExternalAccessSecurityFactory
							.newInstance();
					if (!Configuration.isHashUpgradeEnabled()
							&& (null == externalAccessSecurity || !(externalAccessSecurity instanceof PublicAccessUser))) {
						tempPassword = EncryptionAdmin.encryptPassword(tempPassword);
					}
				}

				isAuthenticated = authenticator.authenticateUser(userName,
						tempPassword, userType);
				TransactionInfo.getInfo().commit();
				TransactionInfo.getInfo().closeConnection();
			} catch (StaleConnectionException e) {
				// Rollback the transaction.
				TransactionInfo.getInfo().rollback();
				TransactionInfo.getInfo().closeConnection();
				TransactionInfo.getInfo().begin();
				// tempPassword already holds the decrypted, possibly hashed value when the stale
				// connection was thrown during authentication, so the retry must not decrypt or
				// hash it again.
				isAuthenticated = authenticator.authenticateUser(userName,
						tempPassword, userType);
				TransactionInfo.getInfo().commit();
				TransactionInfo.getInfo().closeConnection();
			}

		} catch (Throwable throwable) {
			if (Trace.atLeast(Trace.kTraceVerbose)) {
				Trace.kTopLevelLogger.debug(Trace
						.exceptionStackTraceAsString(throwable));
			}
			// Every failure, including errors from the retry, ends the transaction and releases
			// the connection before the client sees it.
			TransactionInfo.getInfo().rollback();
			TransactionInfo.getInfo().closeConnection();

			// If login fails due to some error originating in application code
			// then give useful message back to client rather than wrapped EJB
			// exception.
			Throwable rootCause = ExceptionUtils.getRootCause(throwable);
			String rootCauseMsg = null;
			if (rootCause != null) {
				rootCauseMsg = rootCause.getMessage();
			}

			FailedLoginException thrownException;
			// The root cause message is returned as the login failure text; with no root cause or
			// no message, the exception carries no text.
			if (rootCauseMsg != null) {
				thrownException = new FailedLoginException(rootCauseMsg);
			} else {
				thrownException = new FailedLoginException();
			}
			throw thrownException;
		}

		// A completed check that returns false is reported with the standard unsuccessful login
		// message, separate from the error path above.
		if (!isAuthenticated) {
			throw new FailedLoginException(
					INFRASTRUCTURE.ID_UNSUCCESSFUL_LOGIN.getMessageText());
		}

		// Construct Principal
		Principal principal = null;
		try {
			// The principal is built only after authentication succeeds, using the vendor
			// constructor resolved in create().
			principal = (Principal) principalConstructor.newInstance(userName);
		} catch (Exception e) {
			Trace.kTopLevelLogger.debug(Trace.exceptionStackTraceAsString(e));
			throw new FailedLoginException(e.getMessage());

		}

		// Return authenticated principal.
		return principal;
	}

	/**
	 * Logs out the user. Nothing needs to be done, so this always returns true.
	 */
	public @PermitAll boolean logout() {
		// No session state is held, so there is nothing to release.
		return true;
	}
}
