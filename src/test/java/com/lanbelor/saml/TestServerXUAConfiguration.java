/*
 * Smoke test: it configures log4j, gets the server singleton and prints two values, failing only
 * if an exception is thrown.
 */
package com.lanbelor.saml;

import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;

import org.apache.log4j.BasicConfigurator;
import org.junit.Test;

public class TestServerXUAConfiguration {
	
	@Test
	public void testServerXUAConf() {
		BasicConfigurator.configure();
		ServerXUAConfiguration serverConf = ServerXUAConfiguration.getInstance();
		System.out.println(serverConf.getAssertion_layout());
		System.out.println(serverConf.getDumpCertificatesIssuer());
	}
	
}
