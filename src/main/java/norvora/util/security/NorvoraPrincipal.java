/*
 * A serializable Principal holding only a user name, fixed at construction and returned by
 * getName.
 */
package norvora.util.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * The principal of a logged-in user.
 */
public class NorvoraPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public NorvoraPrincipal(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
