package norvora.util.security;

/**
 * The public-access external security: its users' passwords reach the authenticator as sent.
 */
public class PublicAccessUser implements ExternalAccessSecurity {
}
