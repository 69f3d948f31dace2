package norvora.util.security;

import norvora.util.reflection.ReflectionUtils;
import norvora.util.resources.Configuration;

/**
 * Creates the external-access security.
 */
public final class ExternalAccessSecurityFactory {

	private ExternalAccessSecurityFactory() {
	}

	/** The class that the setting norvora.external.access.security names, or null. */
	public static ExternalAccessSecurity newInstance()
			throws ReflectiveOperationException {
		String className = Configuration.getProperty("norvora.external.access.security", null);
		// Creates a new instance on each call, through the no-arg constructor. A class that does
		// not implement ExternalAccessSecurity fails with ClassCastException.
		return className == null ? null
				: (ExternalAccessSecurity) ReflectionUtils.getClass(className).newInstance();
	}
}
