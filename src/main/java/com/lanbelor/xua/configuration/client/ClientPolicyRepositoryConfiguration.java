/*
 * Builds, once per JVM, a map from each policy repository name to a container holding its
 * endpoints, query implementation class, log level and the key and trust material read from JKS
 * keystores. getInstance creates the singleton lazily after loading ConfigProps. The constructor
 * fetches the "XUAClient" configuration and then runs doStartup, which bootstraps OpenSAML, makes
 * sure $XUA_HTTP_HOST is mapped and fills default_map from every matching entry. Callers look
 * containers up by name through getConfigurationFor. reloadConfiguration re-reads the
 * configuration and reruns doStartup against the same map, so containers are replaced by name but
 * never removed.
 */
package com.lanbelor.xua.configuration.client;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.cfg.ConfigProps;
import com.tmed.log.base.Action;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.opensaml.DefaultBootstrap;

public class ClientPolicyRepositoryConfiguration {
		
	/**
	 * Set in the constructor and replaced by reloadConfiguration; doStartup reads its entries from
	 * whichever Configuration is current.
	 */
	public Configuration cfg;
	/**
	 * volatile is what lets the double-checked locking in getInstance publish a fully constructed
	 * object to threads that skip the synchronized block.
	 */
	private static volatile ClientPolicyRepositoryConfiguration instance = null;
	private final ConfigurationManager cfgManager = new ConfigurationManager();
	/**
	 * One log message object is shared by every method here; each phase adds text with add*, info,
	 * warn or error calls and calls log() in a finally block, so output is produced on both
	 * success and failure.
	 */
	private ArchiveLogMessage l = new ArchiveLogMessage(STLType.Backend.name(),
			STLDevice.SpiritSecurity.name(), STLActor.IDP.name(),
			"SpiritIdentityProvider2", new Action(
					"Configure Policy Repository Client"), ""
			);
	/**
	 * Keyed by "Policy Repository Name"; a concurrent map lets lookups run while a reload is
	 * writing new containers into it.
	 */
	private ConcurrentHashMap<String, PolicyRepositoryConfigurationContainer> default_map = new ConcurrentHashMap<String, PolicyRepositoryConfigurationContainer>();
	
	/**
	 * If construction fails, the exception becomes an IllegalStateException and instance stays
	 * null, so the next call tries again from the start.
	 */
	public static ClientPolicyRepositoryConfiguration getInstance() {
		if (instance == null) {
			synchronized (ClientPolicyRepositoryConfiguration.class) {
				if(instance == null) {
					try {
						ConfigProps._loadProps();						
						instance = new ClientPolicyRepositoryConfiguration();
					}catch(Exception e) {
						e.printStackTrace();
						throw new IllegalStateException(
								"Unable to instantiate the PolicyRepositoryConfiguration: "+e.getMessage() , e);
					}
				}
			}
		}
		return instance;
	}
	
	private ClientPolicyRepositoryConfiguration() {
		l.info("Instantiating a new configuration singleton");
		try {
			cfg = cfgManager
					.getConfigurationFor("XUAClient");
		}catch (Exception e) {
			l.error("Unable to instantiate a configuration for XUAClient");
			throw new IllegalStateException(
					"Unable to instantiate a configuration for XUAClient: "+e.getMessage() ,e);
		}finally {
			l.log();
		}
		
		try {
			long start = System.currentTimeMillis();
			doStartup();
			long stop =System.currentTimeMillis();
			long time = stop-start;
			l.addInfo("Loaded configuration for the XUA client. It took "+time+" millis");
		}catch(Throwable e) {
			l.error("Error while processing the configuration: "+e.getMessage() ,e);
			throw new IllegalStateException(
					"Unable to get the configuration: "+e.getMessage() ,e);
		}finally {
			l.log();
		}
	}
		
	/**
	 * Steps run in order: OpenSAML first, then the host mapping, then the entries; any failure
	 * throws and stops the remaining steps.
	 */
	private void doStartup() throws ConfigurationException, IOException, KeyStoreException {
		
		try {
			if(l.shouldLogFinest()) l.addFinest("Loading the OpenSAML library");
			DefaultBootstrap.bootstrap();
		}catch(Exception e) {
			l.error("Unable to instantiate OpenSAML libraries (did you endorsed XML implementation?): "+e.getMessage(), e);
			throw new ConfigurationException("Unable to instantiate OpenSAML"
					+ "libraries: "+e.getMessage(),e);
		}finally {
			l.log();
		}
		
		if(l.shouldLogFinest()) l.addFinest("Checking for the $XUA_HTTP_HOST configuration variable");
		if(!CfgMapper.containsKey("$XUA_HTTP_HOST")) {
			l.warn("No $XUA_HTTP_HOST found in the CfgMapper. Adding local FQDN on port 8081");
			String localhost = null;
			try {
				localhost = "http://"+InetAddress.getLocalHost().getCanonicalHostName()+":8081";
				l.addWarn("The $XUA_HTTP_HOST value is: "+localhost);
			}catch(UnknownHostException e) {
				throw new ConfigurationException("Unable to find localhost. Giving up.", e);
			}finally {
				l.log();
			}
			try {
				// This mapping is added before the entry loop, so the CfgMapper.rplc calls on the
				// URIs below run after it exists.
				CfgMapper.addMappValue("$XUA_HTTP_HOST", localhost, true);
			}catch(Exception e) {
				l.addError("Unable to add a map value: "+e.getMessage(), e);
				throw new ConfigurationException(e);
			}finally {
				l.log();	
			}
		}
		
		if(l.shouldLogFinest()) l.addFinest("Loading the configuration entries");
		ConfigEntry[] entries = cfg.getConfigEntriesContainingConfigElementWithKey(
					new String[]{"XUA","Policy Repository"},
					"Policy Repository Name");
		// A null or empty result is an error, so a successful startup always has at least one
		// container in the map.
		if(entries == null || entries.length == 0) {
			l.addError("No configuration entries was found for the XUA client");
			throw new ConfigurationException("No configuration entries was found for the XUA client");
		}
		if(l.shouldLogFinest()) l.addFinest("Number of configuration items: "+entries.length);
		// Entries are handled in order; an exception on one entry stops the loop, and containers
		// from earlier entries stay in the map.
		for(int i=0;i<entries.length;i++) {
			PolicyRepositoryConfigurationContainer c = new PolicyRepositoryConfigurationContainer();
			
			String name = entries[i].getStringValue("Policy Repository Name");
			if(name == null || name.equals("")) {
				throw new ConfigurationException("No policy repository name was provided");
			}
			c.setName(name);
			
			boolean isDumpcertificates = entries[i].getBooleanValue("DumpCertificates");
			c.setDumpCertificates(isDumpcertificates);
			
			String uri = entries[i].getStringValue("Policy Repository uri");
			if(uri == null || uri.equals("")) {
				throw new ConfigurationException("No URI was provided for the policy repository");
			}
			uri = CfgMapper.rplc(uri);
			c.setUri(uri);
			
			String pdp_uri = entries[i].getStringValue("PDP uri (Null: local)");
			// An empty or missing PDP URI becomes "LOCAL" before rplc is applied.
			if(pdp_uri == null || pdp_uri.equals("")) {
				pdp_uri = "LOCAL";
			}
			pdp_uri = CfgMapper.rplc(pdp_uri);
			c.setPdpURI(pdp_uri);
			
			String implementation = entries[i].getStringValue("Policy Repository Query implementation plugin");
			// "please_select" is the unset choice and is rejected. For "OTHER" the class name
			// comes verbatim from "Other". Any other value is a simple class name under
			// com.lanbelor.ws.XACML.client; for example, "Foo" becomes
			// "com.lanbelor.ws.XACML.client.Foo".
			if(implementation.equals("please_select")) {
				l.addError("No value provided for the implementation type");
				throw new ConfigurationException("No value provided for the implementation type");				
			}
			// "OTHER" fills other_name from "Display name"; the other branch fills display_name
			// with the full class name instead.
			if(implementation.equals("OTHER")) {
				String display_name = entries[i].getStringValue("Display name");
				String other = entries[i].getStringValue("Other");
				c.setClassname(other);
				c.setOther_name(display_name);
			}else {
				String classname = "com.lanbelor.ws.XACML.client."+implementation;
				c.setClassname(classname);
				c.setDisplay_name(classname);
			}
			// Level.parse accepts names such as "FINE" or numeric strings; any other value throws
			// IllegalArgumentException, which the constructor wraps and reloadConfiguration turns
			// into a false result.
			c.setLog_level(Level.parse(entries[i].getStringValue("LogLevel")));
			String truststore_password = entries[i].getStringValue("TrustStore Password");
			String keyalias = entries[i].getStringValue("KeyStore Alias");
			String keystore_password = entries[i].getStringValue("KeyStore Password");
			
			String keyChoosing = entries[i].getStringValue("KeyStore choosing");
			String use_fs_truststore = entries[i].getStringValue("Use filesystem truststore");
			String use_fs_keystore = entries[i].getStringValue("Use filesystem keystore");

			if(l.shouldLog(Level.FINEST)) l.addFinest(name+" Loading the truststore");
			
			KeyStore ts = KeyStore.getInstance("JKS");
			byte[] truststore_array = null;			
			byte [] keystore_array = null;
			// "LDAP" reads both stores as binary entries; any other value treats the two "Use
			// filesystem" strings as file paths.
			if(keyChoosing.equals("LDAP")) {
				truststore_array = entries[i].getBinaryValue("TrustStore");
				keystore_array = entries[i].getBinaryValue("KeyStore");
			}else {
				truststore_array = getBytesFromFile(new File(use_fs_truststore));
				keystore_array = getBytesFromFile(new File(use_fs_keystore));
			}
			
			try {
				ts.load(new ByteArrayInputStream(
					truststore_array),
					truststore_password.toCharArray()
				);
				
				Enumeration<String> aliases = ts.aliases();
				ArrayList<X509Certificate> trusted_cert_list = new ArrayList<X509Certificate>();
				// Every alias, whether a key entry or a certificate entry, has its certificate
				// cast to X509Certificate and added to the trusted list.
				while(aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					X509Certificate trusted_cert = (X509Certificate) ts.getCertificate(alias);
					if(l.shouldLog(Level.FINEST)) l.addFinest(name+" Loading as trusted certificate: "+trusted_cert);
					trusted_cert_list.add(trusted_cert);
				}

				Object [] list_certs = trusted_cert_list.toArray();
				X509Certificate trusted_certs[] = new X509Certificate[list_certs.length];
				
				for(int j=0;j<list_certs.length;j++) {
					trusted_certs[j] = (X509Certificate) list_certs[j];
					
					if(l.shouldLogFinest()) l.addFinest("Adding as cert chain of the keystore: "+trusted_certs[j]);
				}
				
				c.setTrusted_certs(trusted_certs);
				
		    } catch (Exception e) {
		    	l.addError("Unable to load the truststore: "+e.getMessage(), e);
				throw new ConfigurationException(e);
			}
			
			if(l.shouldLog(Level.FINEST)) l.addFinest(name+" Loading the keystore");
			
			try {
				// One alias selects the private key, the leaf certificate and the chain, and the
				// keystore password also unlocks the key.
				KeyStore ks = KeyStore.getInstance("JKS");
				ks.load(new ByteArrayInputStream(
						keystore_array),
						keystore_password.toCharArray()
						);
				c.setSigning_key((PrivateKey)ks.getKey(keyalias, keystore_password.toCharArray()));
				c.setCertificate((X509Certificate) ks.getCertificate(keyalias));
				
				Certificate [] chain = ks.getCertificateChain(keyalias);
				// An alias with no chain fails here and, like every other error in this block,
				// becomes a ConfigurationException.
				if (chain == null) {
					throw new IllegalArgumentException(
							"Chain of length 0");
				}
				X509Certificate[] x509chain = new X509Certificate[chain.length];
				for(int j=0;j<chain.length;j++) {
					x509chain[j] = (X509Certificate)chain[j];
					
					if(l.shouldLogFinest()) l.addFinest("Adding as cert chain of the keystore: "+x509chain[j]);
				}
				c.setCertificate_chain(x509chain);
				if(l.shouldLog(Level.FINEST)) l.addFinest(name+" Loading the keystore certificate: "+c.getCertificate());
			} catch (Exception e) {
				l.addError(name+" Unable to recover the signing key: "+e.getMessage(), e);
				throw new ConfigurationException(e);
			}
			
			// The raw bytes and passwords are kept alongside the parsed objects, so the container
			// holds both forms.
			c.setKeystoreByteArray(keystore_array);
			c.setTruststoreByteArray(truststore_array);
			c.setKeystorePassword(keystore_password);
			c.setTruststorePassword(truststore_password);
			
			if(l.shouldLog(Level.FINEST)) l.addFinest(name+" adding to the hashmap");
			// put replaces any earlier container with the same name, so for duplicate names the
			// last entry wins.
			default_map.put(name, c);
		}
	}
	
	public PolicyRepositoryConfigurationContainer getConfigurationFor(String name) 
			throws ConfigurationException {
		// Both a null name and an unknown name are logged and reported as ConfigurationException;
		// the method never returns null.
		if(name == null) {
			l.addError("No name found for the configuration");
			l.log();
			throw new ConfigurationException("No name found for the configuration");
		}
		PolicyRepositoryConfigurationContainer configuration_retrieved = 
			default_map.get(name);
		if(configuration_retrieved == null) {
			l.addError("The configuration named "+name+" was not found in the configuration map");
			l.log();
			throw new ConfigurationException("The configuration named "+name+" was not found in the configuration map");
		}
		return configuration_retrieved;
	}
	
	/**
	 * Returns the live map that doStartup writes to, so callers see reload changes and their own
	 * edits affect later lookups.
	 */
	public ConcurrentHashMap<String,PolicyRepositoryConfigurationContainer> getDefaultHashMap(){
		return default_map;
	}
	
	/**
	 * A failure to re-read the configuration throws IllegalStateException, while a failure in
	 * doStartup only returns false.
	 */
	public boolean reloadConfiguration() {
		try {
			ConfigProps._loadProps();
			l.addInfo("Reloading configuration");
			cfg = cfgManager
					.reloadConfigurationFor("XUAClient");
		}catch (Exception e) {
			l.error("Unable to instantiate a configuration for XUAClient");
			e.printStackTrace();
			throw new IllegalStateException(
					"Unable to instantiate a configuration for XUAClient: "+e.getMessage() ,e);
		}finally {
			l.log();
		}
		
		try {
			doStartup();
		}catch(Exception e) {
			l.error("Unable to reload the configuration: "+e.getMessage(), e);
			return false;
		}finally {
			l.log();
		}
		return true;
	}
	
	/**
	 * Same result as reloadConfiguration.
	 */
	public boolean reload() {
		return reloadConfiguration();
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
	    InputStream is = new FileInputStream(file);

	    // Get the size of the file
	    long length = file.length();

	    // Create the byte array to hold the data
	    byte[] bytes = new byte[(int)length];

	    // Read in the bytes
	    int offset = 0;
	    int numRead = 0;
	    // The loop stops when the buffer is full or read returns -1; for example, a 2048-byte file
	    // read as 1024 plus 1024 bytes ends with offset 2048.
	    while (offset < bytes.length
	    && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
	        offset += numRead;
	    }

	    // Ensure all the bytes have been read in
	    if (offset < bytes.length) {
	        is.close();
	        throw new IOException("Could not completely read file "+file.getName());
	    }

	    // Close the input stream and return bytes
	    is.close();
	    return bytes;
	}
}
