/*
 * Checks that the client reloads pick up edits made to XUAClient.xml and that an invalid edit
 * makes a reload report failure. Before each test, @Before makes a fresh copy and forgets both
 * singletons, so no loaded state carries over between tests.
 */
package com.lanbelor.xua.configuration.client;

import static com.lanbelor.xua.configuration.ConfigurationCopy.edit;
import static com.lanbelor.xua.configuration.ConfigurationCopy.keyStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.cfg.reload.define.ReloadStatus;
import com.lanbelor.xua.configuration.ConfigurationCopy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.Before;
import org.junit.Test;

/**
 * The client configuration reloaded after its file changed, as the configuration reload service
 * does it.
 */
public class TestClientReload {

	private File conf;

	@Before
	public void freshStartOnCopy() throws Exception {
		conf = ConfigurationCopy.use();
		ConfigurationCopy.forget(ClientXUAConfiguration.class);
		ConfigurationCopy.forget(ClientPolicyRepositoryConfiguration.class);
	}

	@Test
	public void reloaderTakesTheChangedFile() throws Exception {
		ClientXUAConfigurationReloader reloader = new ClientXUAConfigurationReloader();
		assertEquals("XUAClient", reloader.getName());
		edit(conf, "XUAClient.xml", "services/SecurityTokenService", "services/NewSecurityTokenService");
		// The test store has its own spirit certificate. Seeing that certificate afterwards proves
		// the store file was read again.
		edit(conf, "XUAClient.xml", "conf/keystore.jks", "src/test/resources/other-keystore.jks");

		assertEquals(ReloadStatus.SUCCESS, reloader.cfgReload());
		// getInstance() after the reload returns the reloaded values.
		ClientXUAConfiguration c = ClientXUAConfiguration.getInstance();
		WSTrustConfigurationContainer idp = c.getConfigurationFor("SPIRIT_IDP");
		assertEquals("http://localhost:8081/SpiritIdentityProvider2/services/NewSecurityTokenService", idp.getSts_url());
		Certificate other = keyStore("src/test/resources/other-keystore.jks").getCertificate("spirit");
		assertEquals(other, idp.getCertificate());
		assertEquals(other, idp.getKeystore().getCertificate("spirit"));
		// The raw keystore bytes must change too, not only the parsed key and certificate.
		KeyStore keystore = keyStore(new ByteArrayInputStream(c.getKeystore()), c.getPassword());
		assertEquals(other, keystore.getCertificate("spirit"));

		// An invalid implementation type makes the reloader report FAILED rather than throw.
		edit(conf, "XUAClient.xml", ">WSTrustRequestClient<", ">please_select<");
		assertEquals(ReloadStatus.FAILED, reloader.cfgReload());
	}

	@Test
	public void policyRepositoryReloadTakesTheChangedFile() throws Exception {
		// Loaded before the edit, so reload() has to read the file again into this same object.
		ClientPolicyRepositoryConfiguration c = ClientPolicyRepositoryConfiguration.getInstance();
		edit(conf, "XUAClient.xml", "services/PolicyRepository", "services/NewPolicyRepository");

		assertTrue(c.reload());
		assertEquals("http://localhost:8081/SpiritIdentityProvider2/services/NewPolicyRepository",
				c.getConfigurationFor("SPIRIT_POLICY_REPOSITORY").getUri());

		edit(conf, "XUAClient.xml", ">PolicyRepositoryQueryClient<", ">please_select<");
		// reload() reports failure with false when the class entry is invalid.
		assertFalse(c.reload());
	}
}
