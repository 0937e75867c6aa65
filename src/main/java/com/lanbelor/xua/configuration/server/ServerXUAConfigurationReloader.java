/*
 * Reloads the server XUA configuration in this process, then asks the identity provider at the STS
 * host to reload its own configuration over HTTP. It reports SUCCESS only when both steps succeed.
 */
package com.lanbelor.xua.configuration.server;

import com.lanbelor.cfg.reload.CfgReloader;
import com.lanbelor.cfg.reload.define.ReloadStatus;
import com.lanbelor.xua.configuration.client.ClientXUAConfiguration;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;

import java.net.HttpURLConnection;
import java.net.URL;

public class ServerXUAConfigurationReloader implements CfgReloader {
	
	/**
	 * Fetched once when the reloader is built, so each reload acts on that same singleton.
	 */
	private final ServerXUAConfiguration c = ServerXUAConfiguration.getInstance();
	
	public ReloadStatus cfgReload() {
		// Both steps always run, local first, because each result is stored before the two are
		// combined.
		boolean client = c.reloadConfiguration();
		boolean server = reloadRemote();
		return client & server ? ReloadStatus.SUCCESS : ReloadStatus.FAILED;
	}
	
	// Asks the identity provider at the STS host to reload its configuration
	private boolean reloadRemote() {
		try {
			ClientXUAConfiguration conf = ClientXUAConfiguration.getInstance();
			// If there is no "SPIRIT_IDP" entry, the call on a null container throws, and the
			// catch below turns that into false.
			WSTrustConfigurationContainer wstConf = conf.getConfigurationFor("SPIRIT_IDP");
			URL stsUrl = new URL(wstConf.getSts_url());
			
			// Only the host and port are taken from the STS URL; the scheme and path are replaced
			// with a fixed plain-HTTP reload path.
			String spec = "http://"+stsUrl.getHost()+":"+stsUrl.getPort()+"/SpiritIdentityProvider2/RELOAD_CONFIGURATION";
			System.out.println("Connecting to: "+spec);
			
			URL reloadUrl = new URL (spec);
			
			HttpURLConnection connection = (HttpURLConnection) reloadUrl.openConnection();
			
			// getResponseCode sends the request, and only status 200 counts as success; redirects
			// and other codes give false.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		
		} catch (Throwable e) {
			// Any failure, whether a malformed URL, a connection error or a runtime exception, is
			// printed and makes the reload report FAILED.
			e.printStackTrace();
		}
		return false;
	}

	public String getName() {
		return "XUAServer";
	}

}
