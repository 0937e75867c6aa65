/*
 * Checks each issuer and validator value that ServerXUAConfiguration reads from the shipped conf/.
 * Keys and certificates are compared with the ones read straight from keystore.jks and
 * truststore.jks under the alias spirit.
 */
package com.lanbelor.xua.configuration.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.xua.configuration.ConfigurationCopy;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.logging.Level;

import org.junit.Test;

/**
 * The server configuration as the identity provider reads it from the shipped conf/.
 */
public class TestServerConfigurationValues {

	@Test
	public void issuerAndValidatorFromShippedConfiguration() throws Exception {
		ServerXUAConfiguration c = ServerXUAConfiguration.getInstance();
		KeyStore ks = ConfigurationCopy.keyStore("conf/keystore.jks");
		KeyStore ts = ConfigurationCopy.keyStore("conf/truststore.jks");
		Certificate cert = ks.getCertificate("spirit");

		// issuer
		assertEquals("urn:example-vendor:xua:issuer", c.getIssue_uri());
		// Given in minutes; the file's assertion_lifetime_minutes element holds 5.
		assertEquals(5, c.getAssertion_lifetime());
		assertEquals(Level.INFO, c.getLogLevel());
		assertEquals("http://localhost:8081/SpiritIdentityProvider2/SSO", c.getIdpSSOUri());
		assertEquals("http://localhost:8081/SpiritIdentityProvider2/services/PolicyRepository",
				c.getPolicy_repository_uri());
		assertEquals("urn:oid:1.2.3.4.5", c.getHomeCommunityID());
		assertTrue(c.isSign_assertion());
		assertTrue(c.isPolicyFound());
		assertFalse(c.isValidate_schema_out());
		assertEquals(ks.getKey("spirit", ConfigurationCopy.STORE_PASSWORD.toCharArray()), c.getIssuer_signing_key());
		assertEquals(cert, c.getIssuer_certificate());
		assertArrayEquals(ks.getCertificateChain("spirit"), c.getIssuer_certificate_chain());
		// The issuer's trusted certificates come from the truststore, while the validator's below
		// are compared with the keystore certificate.
		assertArrayEquals(new Certificate[] {ts.getCertificate("spirit")}, c.getTrusted_certs());

		// validator
		assertEquals("urn:example-vendor:xua:validator", c.getValidator_uri());
		// The order is kept, and the first trusted STS is this server's own issuer URI.
		assertArrayEquals(new String[] {"urn:example-vendor:xua:issuer", "urn:example-vendor:xua:partner-issuer"},
				c.getTrusted_sts());
		assertTrue(c.doCheckAudienceRestriction());
		assertFalse(c.allowBadAssertions());
		// The validator signs with the same spirit key and chain as the issuer.
		assertEquals(ks.getKey("spirit", ConfigurationCopy.STORE_PASSWORD.toCharArray()), c.getVal_signing_key());
		assertEquals(cert, c.getVal_certificate());
		assertArrayEquals(ks.getCertificateChain("spirit"), c.getVal_certificate_chain());
		assertArrayEquals(new Certificate[] {cert}, c.getVal_trusted_certs());
	}
}
