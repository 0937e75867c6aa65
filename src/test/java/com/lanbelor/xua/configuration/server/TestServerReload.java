/*
 * Checks server configuration reloads in two ways: through the ConfigurationReload methods, and
 * through ServerXUAConfigurationReloader, which also calls an identity provider server that counts
 * its reload calls. Swapping the log level between INFO and LOUD makes a reload succeed or fail.
 */
package com.lanbelor.xua.configuration.server;

import static com.lanbelor.xua.configuration.ConfigurationCopy.edit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.cfg.reload.define.ReloadStatus;
import com.lanbelor.configuration.reload.ConfigurationReload;
import com.lanbelor.idp.IdentityProviderStandIn;
import com.lanbelor.xua.configuration.ConfigurationCopy;
import com.lanbelor.xua.configuration.client.ClientXUAConfiguration;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;

/**
 * The server configuration reloaded after its file changed: through ConfigurationReload, and
 * through the reloader that the configuration reload service calls.
 */
public class TestServerReload {

	private static final String INFO = "<element key=\"LogLevel\">INFO<";
	/**
	 * A log level name that cannot be resolved, so the whole reload fails.
	 */
	private static final String UNKNOWN_LEVEL = "<element key=\"LogLevel\">LOUD<";

	private File conf;

	@Before
	public void freshStartOnCopy() throws Exception {
		conf = ConfigurationCopy.use();
		ConfigurationCopy.forget(ServerXUAConfiguration.class);
		ConfigurationCopy.forget(ClientXUAConfiguration.class);
	}

	@Test
	public void reloadThroughConfigurationReload() throws Exception {
		ConfigurationReload c = ServerXUAConfiguration.getInstance();
		edit(conf, "XUAServer.xml", "\"assertion_lifetime_minutes\">5<", "\"assertion_lifetime_minutes\">15<");

		assertTrue(c.reloadConfiguration());
		assertEquals(15, ServerXUAConfiguration.getInstance().getAssertion_lifetime());
		// initConfiguration() reports the outcome of the last reload as text, and it must match
		// exactly.
		assertEquals("Configuration succesfully reloaded", c.initConfiguration());

		edit(conf, "XUAServer.xml", INFO, UNKNOWN_LEVEL);
		assertFalse(c.reloadConfiguration());
		String failure = c.initConfiguration();
		assertTrue(failure, failure.startsWith("Unable to reload the configuration "));
	}

	@Test
	public void reloaderReloadsAndAsksTheIdentityProvider() throws Exception {
		// Binding to port 0 gets a free loopback port, which is closed again at once so the
		// identity provider server can bind to it.
		ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		// Points the identity provider URLs in cfg.properties at that port.
		edit(conf, "cfg.properties", "localhost:8081", "localhost:" + port);
		ServerXUAConfigurationReloader reloader = new ServerXUAConfigurationReloader();
		assertEquals("XUAServer", reloader.getName());

		IdentityProviderStandIn idp = new IdentityProviderStandIn(port);
		idp.start();
		try {
			assertEquals(ReloadStatus.SUCCESS, reloader.cfgReload());
			// One successful reload makes exactly one call to the server.
			assertEquals(1, idp.getReloadCount());

			edit(conf, "XUAServer.xml", INFO, UNKNOWN_LEVEL);
			assertEquals(ReloadStatus.FAILED, reloader.cfgReload());
			// A failed reload still calls the server, so the count rises to 2.
			assertEquals(2, idp.getReloadCount());
			// Restoring INFO leaves the stopped server as the only cause of the final failure.
			edit(conf, "XUAServer.xml", UNKNOWN_LEVEL, INFO);
		} finally {
			idp.stop();
		}
		// The file is valid again, but with the server stopped the reload reports FAILED.
		assertEquals(ReloadStatus.FAILED, reloader.cfgReload());
	}
}
