/*
 * Minimal Principal whose name is the identifier given at construction. Function calls pass a
 * principal's name to the called routine.
 */
package us.syroria.caterpillar.service;

import java.security.Principal;

public class GlobalsPrincipal implements Principal {

	private final String name;

	/**
	 * Constructor.
	 *
	 * @param identifier
	 */
	public GlobalsPrincipal(String identifier) {
		this.name = identifier;
	}

	/**
	 * @see java.security.Principal#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

}
