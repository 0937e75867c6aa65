/*
 * Checks that the XUA client's WS-Trust and policy repository configurations read their values,
 * keys and certificates from the shipped conf/ folder or from an edited temporary copy, and that
 * bad entries make the load throw IllegalStateException. Every test begins with both folder
 * settings cleared and both singletons forgotten, so its first getInstance() parses the files
 * again. Tests that change a file call ConfigurationCopy.use() first and edit only the copy.
 * Expected keys and certificates come from conf/keystore.jks, read in the constructor.
 */
package com.lanbelor.xua.configuration.client;

import static com.lanbelor.xua.configuration.ConfigurationCopy.edit;
import static com.lanbelor.xua.configuration.ConfigurationCopy.keyStore;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.xua.configuration.ConfigurationCopy;
import com.tmed.cfg.ConfigProps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.logging.Level;

import org.junit.Before;
import org.junit.Test;

/**
 * The WS-Trust client and policy repository configurations, as the XUA client reads them.
 */
public class TestClientConfiguration {

	/**
	 * Held as char[] because KeyStore.getKey takes the password in that form.
	 */
	private static final char[] STORE_PASSWORD = ConfigurationCopy.STORE_PASSWORD.toCharArray();

	/**
	 * The reference store: loaded keys and certificates must equal the ones read straight from it.
	 * JUnit builds a new instance for each test method, so it is read again for every test.
	 */
	private final KeyStore shipped;

	public TestClientConfiguration() throws Exception {
		shipped = keyStore("conf/keystore.jks");
	}

	/**
	 * Clearing both properties drops any copy that an earlier test's use() pointed them at.
	 * Without this, a singleton could reload from a leftover temporary folder.
	 */
	@Before
	public void freshStartOnShippedConfiguration() throws Exception {
		System.clearProperty(ConfigurationManager.FOLDER_PROPERTY);
		System.clearProperty(ConfigProps.FILE_PROPERTY);
		ConfigurationCopy.forget(ClientXUAConfiguration.class);
		ConfigurationCopy.forget(ClientPolicyRepositoryConfiguration.class);
	}

	@Test
	public void wsTrustClientFromShippedConfiguration() throws Exception {
		ClientXUAConfiguration c = ClientXUAConfiguration.getInstance();
		WSTrustConfigurationContainer idp = c.getConfigurationFor("SPIRIT_IDP");
		Certificate cert = shipped.getCertificate("spirit");

		// The shipped file holds exactly one WS-Trust entry, so any second entry fails this
		// assertion.
		assertEquals(Collections.singleton("SPIRIT_IDP"), c.getDefaultHashMap().keySet());
		// The file's URL begins with $XUA_HTTP_HOST, so this expected value shows that the
		// variable was replaced by the host set in cfg.properties.
		assertEquals("http://localhost:8081/SpiritIdentityProvider2/services/SecurityTokenService", idp.getSts_url());
		assertEquals("http://localhost:8081/SpiritIdentityProvider2/services/TokenValidator", idp.getSts_validator_url());
		assertEquals("com.lanbelor.ws.XUA.client.WSTrustRequestClient", idp.getClassname());
		assertEquals(Level.INFO, idp.getLog_level());
		assertEquals(shipped.getKey("spirit", STORE_PASSWORD), idp.getSigning_key());
		assertEquals(cert, idp.getCertificate());
		assertArrayEquals(shipped.getCertificateChain("spirit"), idp.getCertificate_chain());
		// The trusted certificates are exactly the one spirit certificate, with nothing else from
		// the store.
		assertArrayEquals(new Certificate[] {cert}, idp.getTrusted_certs());
		assertEquals(cert, idp.getKeystore().getCertificate("spirit"));
		assertEquals(cert, idp.getTruststore().getCertificate("spirit"));

		// getKeystore() gives raw bytes. Loading them with getPassword() checks that the stored
		// bytes and password together still open as a JKS store.
		KeyStore keystore = keyStore(new ByteArrayInputStream(c.getKeystore()), c.getPassword());
		assertEquals(shipped.getKey("spirit", STORE_PASSWORD), keystore.getKey("spirit", STORE_PASSWORD));
		KeyStore truststore = keyStore(new ByteArrayInputStream(c.getTruststore()), c.getPassword());
		assertEquals(cert, truststore.getCertificate("spirit"));
	}

	/**
	 * The source is switched from FILESYSTEM to LDAP and every conf/ path is broken, so a key can
	 * only come from the Base64 text put into the KeyStore and TrustStore elements. Both the
	 * client entry and the policy repository must find it there.
	 */
	@Test
	public void inlineStoresLoadTheSameKey() throws Exception {
		File conf = ConfigurationCopy.use();
		edit(conf, "XUAClient.xml", ">FILESYSTEM<", ">LDAP<");
		edit(conf, "XUAClient.xml", ">conf/", ">no-such-folder/");
		edit(conf, "XUAClient.xml", "<element key=\"KeyStore\"></element>",
				"<element key=\"KeyStore\">" + base64("conf/keystore.jks") + "</element>");
		edit(conf, "XUAClient.xml", "<element key=\"TrustStore\"></element>",
				"<element key=\"TrustStore\">" + base64("conf/truststore.jks") + "</element>");
		Key key = shipped.getKey("spirit", STORE_PASSWORD);

		WSTrustConfigurationContainer idp = ClientXUAConfiguration.getInstance().getConfigurationFor("SPIRIT_IDP");
		assertEquals(key, idp.getSigning_key());
		assertArrayEquals(new Certificate[] {shipped.getCertificate("spirit")}, idp.getTrusted_certs());
		assertEquals(key, ClientPolicyRepositoryConfiguration.getInstance()
				.getConfigurationFor("SPIRIT_POLICY_REPOSITORY").getSigning_key());
	}

	/**
	 * With the implementation type set to OTHER, the class name comes from the Other element
	 * rather than the fixed client class, and the display name is read as well.
	 */
	@Test
	public void otherPluginTakesClassAndDisplayName() throws Exception {
		File conf = ConfigurationCopy.use();
		edit(conf, "XUAClient.xml", ">WSTrustRequestClient<", ">OTHER<");
		edit(conf, "XUAClient.xml", "<element key=\"Display name\"></element>", "<element key=\"Display name\">My client</element>");
		edit(conf, "XUAClient.xml", "<element key=\"Other\"></element>", "<element key=\"Other\">org.example.MyClient</element>");

		WSTrustConfigurationContainer idp = ClientXUAConfiguration.getInstance().getConfigurationFor("SPIRIT_IDP");
		assertEquals("org.example.MyClient", idp.getClassname());
		assertEquals("My client", idp.getDisplayName());
	}

	@Test
	public void invalidEntriesFailTheLoad() throws Exception {
		// Each row holds the text to replace, its replacement and the required end of the error
		// message. The last two rows empty the name and the STS url.
		String[][] cases = {
			{">WSTrustRequestClient<", ">please_select<", "No value provided for the implementation type"},
			{">SPIRIT_IDP<", "><", "No name found"},
			{">$XUA_HTTP_HOST/SpiritIdentityProvider2/services/SecurityTokenService<", "><", "No STS url found"},
		};
		for (String[] invalid : cases) {
			// Each case works on a fresh copy, so one case's edits never carry into the next.
			// Forgetting the singleton on every pass makes getInstance() parse this case's file.
			File conf = ConfigurationCopy.use();
			edit(conf, "XUAClient.xml", invalid[0], invalid[1]);
			ConfigurationCopy.forget(ClientXUAConfiguration.class);
			try {
				ClientXUAConfiguration.getInstance();
				fail("loaded with " + invalid[1]);
			} catch (IllegalStateException e) {
				// Only the end of the message is checked, so any prefix the loader adds is
				// accepted.
				assertTrue(e.getMessage(), e.getMessage().endsWith(invalid[2]));
			}
		}
	}

	@Test
	public void policyRepositoryFromShippedConfiguration() throws Exception {
		PolicyRepositoryConfigurationContainer pr = ClientPolicyRepositoryConfiguration.getInstance()
				.getConfigurationFor("SPIRIT_POLICY_REPOSITORY");
		assertEquals("http://localhost:8081/SpiritIdentityProvider2/services/PolicyRepository", pr.getUri());
		assertEquals("LOCAL", pr.getPdpURI());
		assertEquals("com.lanbelor.ws.XACML.client.PolicyRepositoryQueryClient", pr.getClassname());
		assertEquals(shipped.getKey("spirit", STORE_PASSWORD), pr.getSigning_key());
		assertArrayEquals(shipped.getCertificateChain("spirit"), pr.getCertificate_chain());
	}

	/**
	 * edit replaces every KeyStore Alias of spirit. With an alias missing from the store there is
	 * no certificate chain, and the load reports a chain of length 0.
	 */
	@Test
	public void policyRepositoryAliasWithoutChainFailsTheLoad() throws Exception {
		File conf = ConfigurationCopy.use();
		edit(conf, "XUAClient.xml", "<element key=\"KeyStore Alias\">spirit<", "<element key=\"KeyStore Alias\">missing<");
		try {
			ClientPolicyRepositoryConfiguration.getInstance();
			fail("loaded with an alias that has no chain");
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Chain of length 0"));
		}
	}

	/**
	 * Encodes the whole store file, the form that the KeyStore and TrustStore elements take when
	 * the stores are inline.
	 */
	private static String base64(String path) throws Exception {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path)));
	}
}
