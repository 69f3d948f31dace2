package norvora.util.resources;

/**
 * Reads the norvora.* settings, which are system properties of the server.
 */
public final class Configuration {

  private Configuration() {
  }

  public static String getProperty(final String name, final String defaultValue) {
    // Read on every call, so a changed system property applies at once. When the property is
    // unset, a null default gives null.
    return System.getProperty(name, defaultValue);
  }

  public static boolean getBooleanProperty(final String name, final boolean defaultValue) {
    // Any value other than "true", ignoring case, is false. For example, "yes" gives false.
    return Boolean.parseBoolean(getProperty(name, String.valueOf(defaultValue)));
  }

  /** The application server vendor: IBM, BEA, or none for this server's own principal. */
  public static String getASVendor() {
    return getProperty("norvora.as.vendor", null);
  }

  /** True when the authenticator hashes the plain password itself. */
  public static boolean isHashUpgradeEnabled() {
    return getBooleanProperty("norvora.hash.upgrade.enabled", false);
  }
}
