package com.lanbelor.xua.configuration;

import com.lanbelor.configuration.manager.ConfigurationManager;
import com.tmed.cfg.ConfigProps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;

/**
 * Test helper: a temporary copy of the shipped conf/ that a test may change, and a fresh start of
 * the configuration singletons.
 */
public final class ConfigurationCopy {

	/** The password of the shipped stores and of the test stores. */
	public static final String STORE_PASSWORD = "changeit";

	private ConfigurationCopy() {
	}

	/**
	 * Copies conf/ into a new temporary folder and points the configuration folder and the
	 * properties file settings at the copy.
	 */
	public static File use() throws IOException {
		File folder = Files.createTempDirectory("xua-conf").toFile();
		for (File f : new File("conf").listFiles()) {
			Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
		}
		System.setProperty(ConfigurationManager.FOLDER_PROPERTY, folder.getPath());
		System.setProperty(ConfigProps.FILE_PROPERTY, new File(folder, "cfg.properties").getPath());
		return folder;
	}

	/**
	 * Replaces every occurrence of a text, which must be there, in a file of the copy.
	 */
	public static void edit(File folder, String file, String from, String to) throws IOException {
		File f = new File(folder, file);
		String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		if (!text.contains(from)) {
			throw new IllegalArgumentException(file + " holds no " + from);
		}
		Files.write(f.toPath(), text.replace(from, to).getBytes("UTF-8"));
	}

	/**
	 * Forgets the instance of a configuration singleton, so that the next getInstance() loads it
	 * anew as at a new start of the program.
	 */
	public static void forget(Class<?> singleton) throws Exception {
		Field instance = singleton.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	public static KeyStore keyStore(String path) throws Exception {
		return keyStore(new FileInputStream(path), STORE_PASSWORD);
	}

	public static KeyStore keyStore(InputStream in, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try {
			ks.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}
}
