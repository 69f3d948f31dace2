package norvora.util.security;

/**
 * The security of the external user types, as the setting norvora.external.access.security names
 * it.
 */
public interface ExternalAccessSecurity {
}
