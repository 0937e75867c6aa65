/*
 * Stand-in for the maker's properties library: reads the program's properties file and hands its
 * configuration variables (the keys that start with $) to CfgMapper.
 */
package com.tmed.cfg;

import com.lanbelor.cfgmapper.CfgMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigProps {

	/**
	 * The system property that names the properties file; conf/cfg.properties when it is not set.
	 */
	public static final String FILE_PROPERTY = "cfg.properties";

	public static void _loadProps() throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(System.getProperty(FILE_PROPERTY, "conf/cfg.properties"));
		try {
			props.load(in);
		} finally {
			in.close();
		}
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith("$")) {
				CfgMapper.addMappValue(key, props.getProperty(key), true);
			}
		}
	}
}
