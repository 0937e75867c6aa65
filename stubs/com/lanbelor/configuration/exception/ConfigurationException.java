/*
 * Stand-in for the maker's configuration library: the checked exception its configuration
 * classes throw.
 */
package com.lanbelor.configuration.exception;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
