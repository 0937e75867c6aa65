/*
 * Integration tests that need a reachable configuration backend. The first test checks that a
 * named WS-Trust container has an STS URL and that a named policy repository container has a URI.
 * The second expects ConfigurationException when an unknown name is looked up.
 */
package com.lanbelor.saml;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.xua.configuration.client.ClientPolicyRepositoryConfiguration;
import com.lanbelor.xua.configuration.client.ClientXUAConfiguration;
import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;

import junit.framework.Assert;

import org.apache.log4j.BasicConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestClientXUAConfiguration {
	
	@BeforeClass
	public static void setup() {
		// Sets up log4j console logging once, before any test builds a configuration singleton.
		BasicConfigurator.configure();
	}
	
	@Test
	public void testConfiguration() throws ConfigurationException {
		ClientXUAConfiguration c = ClientXUAConfiguration.getInstance();
		WSTrustConfigurationContainer container = c.getConfigurationFor("SPIRIT_IDP");
		Assert.assertNotNull("STS_URL", container.getSts_url());
		
		ClientPolicyRepositoryConfiguration c1 = ClientPolicyRepositoryConfiguration.getInstance();
		PolicyRepositoryConfigurationContainer container1 = c1.getConfigurationFor("SPIRIT_POLICY_REPOSITORY");
		Assert.assertNotNull("PR_URL", container1.getUri());
	}

	@Test(expected=ConfigurationException.class)
	public void testFail() throws ConfigurationException {
		ClientXUAConfiguration c = ClientXUAConfiguration.getInstance();
		// The expected exception comes from this lookup, so the assertion on the next line is
		// never reached.
		WSTrustConfigurationContainer container = c.getConfigurationFor("NON_EXISTENT");
		assert container.getSts_url() != null;
	}

}
