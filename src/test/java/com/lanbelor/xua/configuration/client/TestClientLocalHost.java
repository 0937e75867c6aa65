/*
 * Checks that when the $XUA_HTTP_HOST line in cfg.properties is commented out, the STS and
 * validator URLs use this machine's canonical host name on port 8081.
 */
package com.lanbelor.xua.configuration.client;

import static org.junit.Assert.assertEquals;

import com.lanbelor.xua.configuration.ConfigurationCopy;

import java.io.File;
import java.net.InetAddress;

import org.junit.Test;

/**
 * Alone in its JVM: once set, $XUA_HTTP_HOST stays set for the whole program.
 */
public class TestClientLocalHost {

	@Test
	public void withoutXuaHttpHostTheUrlsUseTheLocalHostName() throws Exception {
		File conf = ConfigurationCopy.use();
		ConfigurationCopy.edit(conf, "cfg.properties", "$XUA_HTTP_HOST=", "#$XUA_HTTP_HOST=");
		// The expected host is worked out here in the same way, so the test holds on any machine.
		String host = "http://" + InetAddress.getLocalHost().getCanonicalHostName() + ":8081";

		WSTrustConfigurationContainer idp = ClientXUAConfiguration.getInstance().getConfigurationFor("SPIRIT_IDP");
		assertEquals(host + "/SpiritIdentityProvider2/services/SecurityTokenService", idp.getSts_url());
		assertEquals(host + "/SpiritIdentityProvider2/services/TokenValidator", idp.getSts_validator_url());
	}
}
