/*
 * Stand-in for the maker's configuration library: reads the configuration named NAME from the
 * file NAME.xml in the configuration folder, conf/ unless the system property
 * configuration.folder names another.
 */
package com.lanbelor.configuration.manager;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.exception.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ConfigurationManager {

	public static final String FOLDER_PROPERTY = "configuration.folder";

	public Configuration getConfigurationFor(String name) throws ConfigurationException {
		File file = new File(System.getProperty(FOLDER_PROPERTY, "conf"), name + ".xml");
		try {
			return new Configuration(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		} catch (IOException e) {
			throw new ConfigurationException("Unable to read the configuration " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads the file again.
	 */
	public Configuration reloadConfigurationFor(String name) throws ConfigurationException {
		return getConfigurationFor(name);
	}
}
