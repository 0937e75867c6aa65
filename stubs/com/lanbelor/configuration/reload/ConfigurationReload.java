/*
 * Stand-in for the maker's configuration library: what a configuration that the reload service
 * can reload offers.
 */
package com.lanbelor.configuration.reload;

public interface ConfigurationReload {

	/**
	 * Reads the configuration again and tells the outcome as text.
	 */
	String initConfiguration();

	/**
	 * Reads the configuration again; true when it loaded.
	 */
	boolean reloadConfiguration();
}
