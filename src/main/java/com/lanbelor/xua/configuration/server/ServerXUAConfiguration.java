/*
 * Loads the XUA server settings for a SAML token issuer and a token validator from the "XUAServer"
 * configuration into one lazily created shared instance, and exposes them through getters.
 * Construction and the two reload methods all run doStartup, which reads the issuer section and
 * then the validator section, and loads a JKS truststore and keystore for each from either
 * configuration-held bytes or file paths. The cfg field is the state they share: each reload first
 * replaces cfg and then rereads every field from it. getInstance must succeed before anything
 * else, because the constructor is private and OpenSAML is bootstrapped there.
 */
package com.lanbelor.xua.configuration.server;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.configuration.reload.ConfigurationReload;
import com.tmed.cfg.ConfigProps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.opensaml.DefaultBootstrap;

/**
 * Holds one flat set of fields for issuer and validator settings. doStartup overwrites them in a
 * fixed order: issuer values, issuer truststore, issuer keystore, validator values, validator
 * truststore, validator keystore. A failure partway through leaves earlier fields with new values
 * and later ones with old values.
 */
public class ServerXUAConfiguration implements ConfigurationReload {

	private final Logger log = Logger.getLogger(ServerXUAConfiguration.class);
	
	/**
	 * doStartup reads every setting from this handle. The constructor and both reload methods
	 * replace it before calling doStartup, and it is public, so outside code can also swap it.
	 */
	public Configuration cfg;
	/**
	 * Supplies the "XUAServer" configuration, through getConfigurationFor at construction and
	 * reloadConfigurationFor on reload.
	 */
	private final ConfigurationManager cfgManager = new ConfigurationManager();
	
	// Values
	private String issue_authn_ctx;
	private String policy_repository_uri;
	private String pdp_uri ;
	/**
	 * Read with getIntValue and handed back unchanged by getAssertion_lifetime, so any range
	 * checking is left to the caller.
	 */
	private int assertion_lifetime_minutes;
	private String name_qualifier;
	private String sp_name_qualifier;
	private boolean sign_assertion;
	private boolean validate_schema_in;
	private boolean validate_schema_out;
	private boolean store_in_db;
	private boolean accept_tivoli;
	private boolean accept_submit;
	private boolean accept_update;
	private boolean accept_discard;
	private boolean isTrcIssuer;
	private String hcid;
	private String def_audience;
	/**
	 * Parsed with java.util.logging Level.parse, so it accepts a level name such as "FINE" or a
	 * plain integer such as "500". Any other text throws IllegalArgumentException out of
	 * doStartup.
	 */
	private Level logLevel;

	// Issuer info
	private X509Certificate[] trusted_certs;
	
	// Validator certs
	private String validator_uri;
	/**
	 * Multi-valued settings from the validator section. Each array is exactly what
	 * getStringMultiValue returned, and the getters return it without copying.
	 */
	private String[] trusted_name_qualifier;
	private String[] trusted_sp_name_qualifier;
	private String[] trusted_sts;
	private boolean validate_schema;
	private boolean validate_spec;
	private boolean accept_tivoli_validations;
	private boolean validator_third_party_sigman;
	private boolean isTrcValidator;
	private boolean look_in_db;
	private boolean checkAudienceRestriction;
	/**
	 * The validator truststore's certificates, built the same way as trusted_certs but from the
	 * validator section's store.
	 */
	private X509Certificate[] val_trusted_certs;
	
	
	// Signing and cert chain
	private PrivateKey   issuer_signing_key;
	/**
	 * Both are taken from the issuer keystore under the "KeyStore Alias" entry. The chain field is
	 * assigned only when getCertificateChain returns non-null, so otherwise it keeps its previous
	 * value, which is null on first load.
	 */
	private X509Certificate     issuer_certificate;
	private X509Certificate[]   issuer_certificate_chain;
	
	// Validation signing and cert chain
	private PrivateKey   val_signing_key;
	/**
	 * Filled from the validator keystore under its own alias, by the same rules as the issuer
	 * certificate and chain.
	 */
	private X509Certificate val_certificate;
	private X509Certificate[]   val_certificate_chain;
	
	
	private String assertion_layout;
	private String authentication_mechanism;
	private boolean allow_token_reissuing;
	private String reissuing_authentication_mechanism;
	private boolean allow_policypush;
	private boolean require_timestamp;
	private boolean issuer_third_party_sigman;
	
	private String issue_uri;
	private String pdp_implementation;
	private String policy_comb_alg;
	private String callback_handler;
	
	/**
	 * Together with the organization and contact fields below, this is read from the issuer
	 * section on every doStartup. The public setters can change them, but the next reload
	 * overwrites them.
	 */
	private String idpSSOUri;
	private String organizationName;
	private String organizationDisplayName;
	private String language;
	private String organizationURL;
	private String givenName;
	private String surName;
	private String phoneNumber;	
	private String email;
	private String idpSSOId;

	/**
	 * Raw bytes of the issuer truststore and keystore, whether they came from configuration or
	 * from a file. They are filled only in the issuer part of doStartup; the validator stores are
	 * read into locals and never kept here.
	 */
	public byte[] truststore_binary;
	public byte[] keystore_binary;
	
	
	private boolean dumpCertificates;
	private boolean val_dumpCertificates;
    private boolean lpi;        //if we should use last patient contact information
    private boolean lpiold;
	private boolean startAuditQuery;
	private boolean strictAuditQuerySearch;
	private boolean auditQueryRequestAssertion;
	/**
	 * Holds the "Error if no policies are found" flag; isPolicyFound returns it as is.
	 */
	private boolean noPolicyFound;
	private boolean allowBadAssertions;
	private boolean allow_like;
	private boolean useonlysamlattributes;
	
	
	
	public boolean isStartAuditQuery() {
		return startAuditQuery;
	}
	
	
	public boolean isStrictAuditQuerySearch() {
		return strictAuditQuerySearch;
	}
	
	
	public boolean isRequestingAssertionAuditQuery() {
		return auditQueryRequestAssertion;
	}
	


	/**
	 * Returns the value of the "Error if no policies are found" setting, not a lookup result.
	 */
	public boolean isPolicyFound() {
		return noPolicyFound;
	}
	
	
	/**
	 * Returns the validator section's "Allow Bad Assertions" flag.
	 */
	public boolean allowBadAssertions() {
		return allowBadAssertions;
	}
	
	

	/**
	 * volatile so that, under the double-checked locking in getInstance, a thread that sees a
	 * non-null reference also sees the fully built object.
	 */
	private static volatile ServerXUAConfiguration instance = null;
	/**
	 * Creates the shared instance on first use with double-checked locking: the outer check skips
	 * the lock once the instance exists, and the inner check stops two threads that both found
	 * null from building it twice. If construction throws, instance stays null, so the next call
	 * tries again.
	 */
	public static ServerXUAConfiguration getInstance() {
		if (instance == null) {
			synchronized (ServerXUAConfiguration.class) {
			    if (instance == null) {
			    	try {
					    // Loads the ConfigProps properties and bootstraps OpenSAML before the
					    // constructor runs, so doStartup and later SAML code run after both are
					    // set up.
					    ConfigProps._loadProps();
			    		DefaultBootstrap.bootstrap();
			    		// Assigned only after the constructor has finished doStartup, so other
			    		// threads never see a half-loaded instance.
			    		instance = new ServerXUAConfiguration();
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    		// Wraps every checked or runtime failure, including the constructor's own
			    		// IllegalStateException, so callers only have to handle one unchecked
			    		// type.
			    		throw new IllegalStateException("Unable to instantiate the ServerXUAConfiguration: " + e.getMessage(), e);
			    	}
		    	}
			}
		}
		return instance;
	}

	
	/**
	 * Private so that getInstance is the only way to create the object. It gets the configuration,
	 * then loads everything through doStartup; if either step fails, no instance is published.
	 */
	private ServerXUAConfiguration() {
		log.debug("Instantiating a new configuration singleton");
		
		try {
			cfg = cfgManager.getConfigurationFor("XUAServer");
		} catch (Exception e) {
			log.error("Unable to instantiate a configuration for XUAServer");
			e.printStackTrace();
            throw new IllegalStateException("Unable to instantiate a configuration for XUAServer: " + e.getMessage(), e);
		}
		try {
            // Throwable is caught here, so errors as well as exceptions, such as the
            // IllegalArgumentException from Level.parse, become an IllegalStateException.
            doStartup();
		} catch (Throwable e) {
			log.error("Unable to get the configuration: " + e.getMessage(), e);
			e.printStackTrace();	
            throw new IllegalStateException("Unable to get the configuration: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Rereads every setting from cfg and rebuilds the key material, so cfg must already be set.
	 * The four KeyStore loads are the steps that need I/O and passwords. Their exceptions, and
	 * ConfigurationException wrapping certificate or key extraction failures, end the method
	 * early.
	 */
	public void doStartup() throws ConfigurationException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		
		
		log.debug("In doStartup");
		
		//
		// Get the values from the configuration service
		//
		log.debug("*** ISSUER ***");
		// Values of the system
		issue_uri = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "issuer_uri");
		log.debug("Issue uri: " + issue_uri);
		policy_repository_uri = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Policy Repository URI");
		log.debug(" polrep uri: " + policy_repository_uri);
		startAuditQuery = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer" }, "startAuditQuery");
		log.debug(" startAuditQuery: " + startAuditQuery);
		strictAuditQuerySearch = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer" }, "strictAuditQuerySearch");
		log.debug(" strictAuditQuerySearch: " + strictAuditQuerySearch);
		pdp_uri = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "PDP URI");
		log.debug(" pdp uri: " + pdp_uri);

		hcid = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "hcid");
		log.debug("HCID: " + hcid);

		issue_authn_ctx = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "issue_authn_ctx");
		log.debug("issue_authn_ctx: " + issue_authn_ctx);
		
		// getIntValue yields the raw lifetime; for example, 5 stays 5 minutes, and nothing here
		// clamps zero or negative values.
		assertion_lifetime_minutes = cfg.getIntValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "assertion_lifetime_minutes");
		log.debug("assertion_lifetime: " + assertion_lifetime_minutes);
		
		name_qualifier = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "name_qualifier");
		log.debug("name_qualifier: " + name_qualifier);
		dumpCertificates = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "DumpCertificates");
		log.debug("dump_certificates: " + dumpCertificates);
		noPolicyFound = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Error if no policies are found");
		log.debug("Error if no policies are found: " + noPolicyFound);
		lpi = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "LastPatientContact");
		log.debug("LastPatientContact: " + lpi);
		lpiold = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "LastPatientContactOLD");
		log.debug("LastPatientContactOLD: " + lpiold);

		sp_name_qualifier = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "sp_name_qualifier");
		log.debug("sp_name_qualifier: " + sp_name_qualifier);
		
		sign_assertion = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "sign_assertion");
		log.debug("sign_assertion: " + sign_assertion);
		auditQueryRequestAssertion = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "auditQueryRequestAssertion");
		log.debug("auditQueryRequestAssertion: " + auditQueryRequestAssertion);
		
		validate_schema_in = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "validate schema in");
		log.debug("validate_schema_in: " + validate_schema_in);
		validate_schema_out = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "validate schema out");
		log.debug("validate_schema_in: " + validate_schema_out);
		allow_policypush = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Allow POLICYPUSH");
		log.debug("Allow POLICYPUSH: " + allow_policypush);
		allow_like = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "allow_like");
		log.debug("Allow allow_like: " + allow_like);
		require_timestamp = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Require timestamp" );
		log.debug("Require timestamp: " + require_timestamp );
		store_in_db = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Store assertions in DB");
		log.debug("Store assertions in DB " + store_in_db);
		accept_tivoli = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Accept Tivoli-like requests");
		log.debug("Accept Tivoli-like requests " + accept_tivoli);
		issuer_third_party_sigman = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Use common components signature manager");
		log.debug("Use third-party signature manager: " +  issuer_third_party_sigman);
		
		accept_submit = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Policy Repository Accept submit");
		log.debug("Policy Repository Accept submit " + accept_submit);
		accept_update = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Policy Repository Accept update");
		log.debug("Policy Repository Accept update " + accept_update);
		accept_discard = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Policy Repository Accept discard");
		log.debug("Policy Repository Accept discard " + accept_discard);
		isTrcIssuer = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Is TRC Issuer");
		log.debug("Is TRC Issuer " + isTrcIssuer);
		
		def_audience = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "audience");
		log.debug("audience: " + def_audience);
		
		pdp_implementation = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "PDP Implementation");
		log.debug("PDP Implementation: " + pdp_implementation);
		
		String temp_loglevel = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "LogLevel");
		// An unknown level string stops doStartup here, before any keystore is touched.
		logLevel = Level.parse(temp_loglevel);

		policy_comb_alg = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Policy Combining Algorithm");
		log.debug("Policy Combining Algorithm: " + policy_comb_alg);

		callback_handler = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Callback Handler");
		log.debug("callback_handler: " + callback_handler); 

		assertion_layout = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Assertion Layout");
		log.debug("assertion_layout: " + assertion_layout);
	
		authentication_mechanism = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Authentication mechanism");
		log.debug("Authentication mechanism: " + authentication_mechanism);						
	
		allow_token_reissuing = cfg.getBooleanValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Allow token reissuing");
		log.debug("Allow token reissuing " + allow_token_reissuing);						

		reissuing_authentication_mechanism = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Reissuing Authentication mechanism");
		log.debug("Reissuing Authentication mechanism: " + reissuing_authentication_mechanism);						


		// Configuration information for the Web Service

		// This will be replaced in runtime
		idpSSOUri = CfgMapper.rplc(cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "idpSSOUri"));
		log.debug("IdpSSOUri " + idpSSOUri);
		
		organizationName = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "organizationName");
		log.debug("organizationName " + organizationName);
		
		organizationDisplayName = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "organizationDisplayName");
		log.debug("organizationDisplayName " + organizationDisplayName);
		
		language = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "language");
		log.debug("language " + language);
		
		organizationURL = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "organizationURL");
		log.debug("organizationURL " + organizationURL);
	
		givenName = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "givenName");
		log.debug("givenName " + givenName);
	
		surName = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "surName");
		log.debug("surName " + surName);
	
		phoneNumber = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "phoneNumber");
		log.debug("phoneNumber " + phoneNumber);
	
		email = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "email");
		log.debug("email " + email);
	
		
		// This will be replaced in runtime
		idpSSOId = CfgMapper.rplc(cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "idpSSOId"));
		log.debug("idpSSOId " + idpSSOId);
		
		// Cert security store
		
		// FS
		String keystore_choosing = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "KeyStore choosing");
		// "KeyStore choosing" is read only from the issuer section, yet it also decides the source
		// of the validator stores further down. Only the exact text "LDAP" selects configuration
		// bytes; any other value selects file paths.
		String use_fs_truststore = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Use filesystem truststore");
		String use_fs_keystore = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "Use filesystem keystore");

		// LDAP/DB
		String truststore_password = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "TrustStore Password");
		String keyalias = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "KeyStore Alias");
		String keystore_password = cfg.getStringValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "KeyStore Password");		
		
		// One JKS KeyStore object is reused: it is loaded first with the issuer truststore and
		// later reloaded with the validator truststore.
		KeyStore trustKs = KeyStore.getInstance("JKS");

		// In the LDAP branch the store bytes come from the configuration's binary "TrustStore"
		// value and are also kept in truststore_binary.
		if (keystore_choosing.equals("LDAP")) {
			truststore_binary = cfg.getBinaryValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "TrustStore");
			trustKs.load(new ByteArrayInputStream(truststore_binary), truststore_password.toCharArray());
		} else {
			// In the file branch, the path is opened once for KeyStore.load and then read again in
			// full by getBytesFromFile, so truststore_binary holds the same bytes in both
			// branches.
			FileInputStream fis = new FileInputStream(use_fs_truststore);
			trustKs.load(fis, truststore_password.toCharArray());
			fis.close();
			truststore_binary = getBytesFromFile(new File(use_fs_truststore));
		}
		
		try {
			// Copies every alias's certificate into trusted_certs in enumeration order; a store
			// with three aliases gives an array of length 3.
			Enumeration<String> aliases = trustKs.aliases();
			ArrayList<X509Certificate> trusted_cert_list = new ArrayList<X509Certificate>(); 
			while(aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// The cast assumes that each entry is an X.509 certificate. A ClassCastException
				// is caught below and turned into a ConfigurationException.
				X509Certificate trusted_cert = (X509Certificate) trustKs.getCertificate(alias);
				log.debug(" Loading as trusted certificate: " + trusted_cert);
				trusted_cert_list.add(trusted_cert);
			}
			// The list is turned into an Object array and then copied one element at a time into a
			// new typed array, so trusted_certs always gets a fresh array on each load.
			Object[] list_certs = trusted_cert_list.toArray();
			this.trusted_certs = new X509Certificate[list_certs.length];
			for (int j=0;j<list_certs.length;j++) {
				trusted_certs[j] = (X509Certificate) list_certs[j];
				log.debug("Adding as cert chain of the keystore: " + trusted_certs[j]);
			}
		} catch (Exception e) {
			log.error("Unable to load the truststore: " + e.getMessage(), e);
			// Wrapping in ConfigurationException means this failure reaches callers as one of
			// doStartup's declared exceptions.
			throw new ConfigurationException(e);
		}

		log.debug(" Loading the keystore");
		// Like trustKs, this KeyStore is reused later for the validator keystore.
		KeyStore keyKs  = KeyStore.getInstance("JKS");
		
		
		// The keystore follows the same source rule; only in the issuer pass are its bytes kept,
		// in keystore_binary.
		if (keystore_choosing.equals("LDAP")) {
			keystore_binary = cfg.getBinaryValue(new String[] {"XUA", "Token Issuer", "spirit_issuer"}, "KeyStore");
			keyKs.load(new ByteArrayInputStream(keystore_binary), keystore_password.toCharArray());
		} else {
			FileInputStream fis = new FileInputStream(use_fs_keystore);
			keyKs.load(fis, keystore_password.toCharArray());	
			fis.close();
			keystore_binary = getBytesFromFile(new File(use_fs_keystore));
		}
		
		try {
			// The private key's certificate chain is looked up under the configured alias. A
			// missing alias or a non-key entry gives null, and the chain field is then left
			// untouched.
			Certificate[] chain = keyKs.getCertificateChain(keyalias);
			if (chain != null) {
				X509Certificate[] x509chain = new X509Certificate[chain.length];
				for (int j=0;j<chain.length;j++) {
					x509chain[j] = (X509Certificate) chain[j];
					log.debug("Adding as cert chain of the keystore: " + x509chain[j]);
				}
				this.issuer_certificate_chain = x509chain;
			}
			// The key password is the same as the store password. If the alias has no key, getKey
			// returns null and the signing key becomes null rather than failing.
			this.issuer_signing_key = (PrivateKey) keyKs.getKey(keyalias, keystore_password.toCharArray());
			// getCertificate returns the first certificate of a key entry's chain, so this usually
			// matches issuer_certificate_chain[0] when a chain exists.
			this.issuer_certificate = (X509Certificate) keyKs.getCertificate(keyalias);
		} catch (Exception e) {
			log.error(" Unable to recover the signing key: " + e.getMessage(), e);
			throw new ConfigurationException(e);
		}
		
		log.debug("*** VALIDATOR ***");
		// Validator values
		validator_uri = cfg.getStringValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "validator_uri");
		log.debug("validator_uri : " + validator_uri);
		// Each multi-value array is logged element by element, so an empty array logs nothing and
		// is stored as empty.
		trusted_name_qualifier = cfg.getStringMultiValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "trusted_name_qualifier");
		for (int i=0; i<trusted_name_qualifier.length; i++)
			log.debug("trusted_name_qualifier : " + trusted_name_qualifier[i]);
		trusted_sp_name_qualifier = cfg.getStringMultiValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "trusted_sp_name_qualifier");
		for (int i=0; i<trusted_sp_name_qualifier.length; i++)
			log.debug("trusted_sp_name_qualifier : " + trusted_sp_name_qualifier[i]);
		trusted_sts = cfg.getStringMultiValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "trusted_sts");
		for (int i=0; i<trusted_sts.length; i++)
			log.debug("trusted_sts : " + trusted_sts[i]);

		validate_schema = cfg.getBooleanValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "validate schema");
		log.debug("validate_schema : " + validate_schema );
		validate_spec = cfg.getBooleanValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "validate spec");
		log.debug("validate_schema : " + validate_spec );
		accept_tivoli_validations = cfg.getBooleanValue(new String[] {"XUA", "Token Validators", "spirit_validator"},"Accept Tivoli-like validations");
		log.debug("accept_tivoli_validations : " + accept_tivoli_validations);
		checkAudienceRestriction = cfg.getBooleanValue(new String[] {"XUA", "Token Validators", "spirit_validator"},"Check audience restrictions");
		log.debug("Check audience restrictions : " + checkAudienceRestriction);
		allowBadAssertions = cfg.getBooleanValue(new String[] {"XUA", "Token Validators", "spirit_validator"},"Allow Bad Assertions");
		log.debug("Allow bad assertions : " + allowBadAssertions);
		validator_third_party_sigman = cfg.getBooleanValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "Use common components signature manager");
		log.debug("validator_third_party_sigman : " +  validator_third_party_sigman);
		isTrcValidator = cfg.getBooleanValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "Is TRC Validator");
		log.debug("Is TRC Validator " + isTrcValidator);
		look_in_db = cfg.getBooleanValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "Look assertions in DB");
		log.debug("look_in_db " + look_in_db);
		val_dumpCertificates = cfg.getBooleanValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "DumpCertificates");
		log.debug("dump_certificates: " + val_dumpCertificates );
		
		
		// FS
		String val_use_fs_truststore = cfg.getStringValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "Use filesystem truststore");
		String val_use_fs_keystore = cfg.getStringValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "Use filesystem keystore");

		
		// LDAP/DB
		String val_truststore_password = cfg.getStringValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "TrustStore Password");
		String val_keyalias = cfg.getStringValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "KeyStore Alias");
		String val_keystore_password = cfg.getStringValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "KeyStore Password");		
		
		
		// The validator stores reuse the issuer section's keystore_choosing value; the validator
		// section has no such key of its own.
		if (keystore_choosing.equals("LDAP")) {
			// The validator store bytes stay local and are not copied into truststore_binary, so
			// those fields keep describing the issuer stores.
			byte[] truststore = cfg.getBinaryValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "TrustStore");
			// Reloading trustKs does not touch trusted_certs, because that field already holds its
			// own array of certificates copied from the issuer store.
			trustKs.load( new ByteArrayInputStream(truststore), val_truststore_password.toCharArray());
		} else {
			FileInputStream fis = new FileInputStream(val_use_fs_truststore);
			trustKs.load( fis, val_truststore_password.toCharArray());
			fis.close();
		}
		
		try {
			// Repeats the issuer truststore extraction on the newly loaded validator store,
			// filling val_trusted_certs in enumeration order.
			Enumeration<String> aliases = trustKs.aliases();
			ArrayList<X509Certificate> trusted_cert_list = new ArrayList<X509Certificate>(); 
			while(aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate trusted_cert = (X509Certificate) trustKs.getCertificate(alias);
				log.debug(" Loading as trusted certificate: " + trusted_cert);
				trusted_cert_list.add(trusted_cert);
			}
			Object[] list_certs = trusted_cert_list.toArray();
			// Always a new array, so a getter caller holding the earlier array keeps the old
			// certificates after a reload.
			this.val_trusted_certs = new X509Certificate[list_certs.length];
			for (int j=0;j<list_certs.length;j++) {
				val_trusted_certs[j] = (X509Certificate) list_certs[j];
				log.debug("Adding as cert chain of the keystore: " + val_trusted_certs[j]);
			}
		} catch (Exception e) {
			log.error("Unable to load the truststore: " + e.getMessage(), e);
			throw new ConfigurationException(e);
		}

		log.debug(" Loading the keystore");
		// Reloads keyKs from the validator keystore source, using the validator passwords and
		// alias.
		if (keystore_choosing.equals("LDAP")) {
			byte[] keystore = cfg.getBinaryValue(new String[] {"XUA", "Token Validators", "spirit_validator"}, "KeyStore");
			keyKs.load(new ByteArrayInputStream(keystore), val_keystore_password.toCharArray());
		} else {
			FileInputStream fis = new FileInputStream(val_use_fs_keystore);
			keyKs.load(fis, val_keystore_password.toCharArray());	
			fis.close();
		}
		
		try {
			// Same rules as the issuer keystore: a null chain leaves val_certificate_chain as it
			// was, and a missing key yields a null val_signing_key.
			Certificate[] chain = keyKs.getCertificateChain(val_keyalias);
			if (chain != null) {
				X509Certificate[] x509chain = new X509Certificate[chain.length];
				for (int j=0;j<chain.length;j++) {
					x509chain[j] = (X509Certificate) chain[j];
					log.debug("Adding as cert chain of the keystore: " + x509chain[j]);
				}
				this.val_certificate_chain = x509chain;
			}
			this.val_signing_key = (PrivateKey) keyKs.getKey(val_keyalias, val_keystore_password.toCharArray());
			this.val_certificate = (X509Certificate) keyKs.getCertificate(val_keyalias);
		} catch (Exception e) {
			log.error(" Unable to recover the signing key: " + e.getMessage(), e);
			throw new ConfigurationException(e);
		}
	}
	
	
	/**
	 * Reloads the configuration and reruns doStartup, reporting the result as a message string. It
	 * does not reload ConfigProps, unlike reloadConfiguration. A configuration fetch failure is
	 * thrown as IllegalStateException, while a doStartup failure is turned into a returned
	 * message.
	 */
	public String initConfiguration() {
		try {
			log.debug("Reloading configuration");
			// cfg is replaced before doStartup, so even if the reload later fails, later reads use
			// the new configuration handle.
			cfg = cfgManager.reloadConfigurationFor("XUAServer");
		} catch (Exception e) {
			log.error("Unable to instantiate a configuration for XUAServer");
			e.printStackTrace();
            throw new IllegalStateException("Unable to instantiate a configuration for XUAServer: " + e.getMessage(), e);
		}
		try {
            doStartup();
            // Returned only if every doStartup step, including all four keystore loads, completed.
            return "Configuration succesfully reloaded";
		} catch (Exception e) {
			log.error("Unable to reload the configuration: " + e.getMessage(), e);
			e.printStackTrace();	
            // Only exceptions are caught here, so an Error thrown by doStartup still escapes the
            // method.
            return "Unable to reload the configuration " + e.getMessage();
		}
	}

	
	/**
	 * Boolean form of the reload: it reloads ConfigProps, fetches a fresh configuration and reruns
	 * doStartup. It returns false on any exception, at whichever step it happens.
	 */
	public boolean reloadConfiguration() {
		try {
		    // ConfigProps is reloaded first so the configuration fetched next, and the
		    // CfgMapper.rplc calls in doStartup, run after the properties are refreshed.
		    ConfigProps._loadProps();
			log.debug("Reloading configuration");
			cfg = cfgManager.reloadConfigurationFor("XUAServer");
		} catch (Exception e) {
			log.error("Unable to instantiate a configuration for XUAServer");
			e.printStackTrace();
			// Returning false here leaves cfg and every field from the previous successful load
			// unchanged.
			return false;
		}
		try {
            doStartup();
		} catch (Exception e) {
			log.error("Unable to reload the configuration: " + e.getMessage(), e);
			e.printStackTrace();	
			return false;
		}
        // True means that cfg and all issuer and validator fields, including keys and
        // certificates, now reflect the reloaded configuration.
        return true;
	}

	
	public String getIssue_uri() {
		return issue_uri;
	}
	public String getIssue_authn_ctx() {
		return issue_authn_ctx;
	}
	/**
	 * Returns the value of "assertion_lifetime_minutes", so the unit is minutes.
	 */
	public int getAssertion_lifetime() {
		return assertion_lifetime_minutes;
	}
	public String getName_qualifier() {
		return name_qualifier;
	}
	public boolean allowLikeQueries() {
		return allow_like;
	}
	public String getSp_name_qualifier() {
		return sp_name_qualifier;
	}
	public boolean isSign_assertion() {
		return sign_assertion;
	}
	public boolean isValidate_schema_in() {
		return validate_schema_in;
	}
	public boolean isValidate_schema_out() {
		return validate_schema_out;
	}
	public boolean isStore_in_db() {
		return store_in_db;
	}
	public boolean isAccept_tivoli() {
		return accept_tivoli;
	}
	public boolean isPolicyRepositoryAccept_submit() {
		return accept_submit;
	}
	public boolean isPolicyRepositoryAccept_update() {
		return accept_update;
	}
	public boolean isPolicyRepositoryAccept_discard() {
		return accept_discard;
	}
	public boolean isTrcIssuer() {
		return isTrcIssuer;
	}	
	public String getDef_audience() {
		return def_audience;
	}	
	public Level getLogLevel() {
		return logLevel;
	}

	/**
	 * Returns the stored array itself; changing its elements changes the shared instance's trusted
	 * set until the next reload replaces it.
	 */
	public X509Certificate[] getTrusted_certs() {
		return trusted_certs;
	}
	public String getValidator_uri() {
		return validator_uri;
	}
	/**
	 * Returns the stored array without copying; like the other array getters, it reflects whatever
	 * the latest doStartup produced.
	 */
	public String[] getTrusted_name_qualifier() {
		return trusted_name_qualifier;
	}
	public String[] getTrusted_sp_name_qualifier() {
		return trusted_sp_name_qualifier;
	}
	public String[] getTrusted_sts() {
		return trusted_sts;
	}
	public boolean isValidate_schema() {
		return validate_schema;
	}
	public boolean isValidate_spec() {
		return validate_spec;
	}	
	public boolean isAccept_tivoli_validations() {
		return accept_tivoli_validations;
	}
	public boolean isValidator_third_party_sigman() {
		return validator_third_party_sigman;
	}
	public boolean isTrcValidator() {
		return isTrcValidator;
	}
	public boolean isLook_in_db() {
		return look_in_db;
	}
	public X509Certificate[] getVal_trusted_certs() {
		return val_trusted_certs;
	}
	/**
	 * Null if the configured alias had no key entry in the issuer keystore.
	 */
	public PrivateKey getIssuer_signing_key() {
		return issuer_signing_key;
	}
	public X509Certificate getIssuer_certificate() {
		return issuer_certificate;
	}
	
	/**
	 * Null until a load finds a certificate chain for the alias; a later load with no chain keeps
	 * the earlier chain.
	 */
	public X509Certificate[] getIssuer_certificate_chain() {
		return issuer_certificate_chain;
	}
	public PrivateKey getVal_signing_key() {
		return val_signing_key;
	}
	public X509Certificate getVal_certificate() {
		return val_certificate;
	}
	public X509Certificate[] getVal_certificate_chain() {
		return val_certificate_chain;
	}

	public String getAssertion_layout() {
		return assertion_layout;
	}

	public String getAuthentication_mechanism() {
		return authentication_mechanism;
	}

	
	public boolean isAllow_token_reissuing() {
		return allow_token_reissuing;
	}

	public String getReissuing_authentication_mechanism() {
		return reissuing_authentication_mechanism;
	}

	public boolean isAllow_policypush() {
		return allow_policypush;
	}
	public boolean isRequire_timestamp() {
		return require_timestamp;
	}
	public boolean isIssuer_third_party_sigman() {
		return issuer_third_party_sigman;
	}
	public String getPolicy_repository_uri() {
		return policy_repository_uri;
	}
	public String getPdp_uri() {
		return pdp_uri;
	}

	public String getPdpImplementation() {
		return pdp_implementation;
	}

	
	/**
	 * Returns the issuer section's "Policy Combining Algorithm" string as read, with no check
	 * against known algorithms.
	 */
	public String getDefaultPolicyCombiningAlgorithm() {
		return policy_comb_alg;
	}

	
	
	/**
	 * Returns the validator section's "Check audience restrictions" flag.
	 */
	public boolean doCheckAudienceRestriction() {
		return checkAudienceRestriction;
	}
	
	
	public String getIdpSSOUri() {
		return idpSSOUri;
	}
	/**
	 * Changes only this in-memory value; the next doStartup resets it from cfg through
	 * CfgMapper.rplc.
	 */
	public void setIdpSSOUri(String idpSSOUri) {
		this.idpSSOUri = idpSSOUri;
	}
	public String getOrganizationName() {
		return organizationName;
	}
	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}
	public String getOrganizationDisplayName() {
		return organizationDisplayName;
	}
	public void setOrganizationDisplayName(String organizationDisplayName) {
		this.organizationDisplayName = organizationDisplayName;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getOrganizationURL() {
		return organizationURL;
	}
	public void setOrganizationURL(String organizationURL) {
		this.organizationURL = organizationURL;
	}
	public String getGivenName() {
		return givenName;
	}
	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}
	public String getSurName() {
		return surName;
	}
	public void setSurName(String surName) {
		this.surName = surName;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getIdpSSOId() {
		return idpSSOId;
	}
	public void setIdpSSOId(String idpSSOId) {
		this.idpSSOId = idpSSOId;
	}
	public String getCallback_handler() {
		return callback_handler;
	}
	/**
	 * Returns the issuer section's "hcid" value.
	 */
	public String getHomeCommunityID() {
		return hcid;
	}
	/**
	 * The issuer and validator sections each have their own "DumpCertificates" flag, returned by
	 * these two getters.
	 */
	public boolean getDumpCertificatesIssuer() {
		return dumpCertificates;
	}
	public boolean getDumpCertificatesValidator() {
		return val_dumpCertificates;
	}
	   public boolean isUsingLastPatientContactInfo() {
	        return lpi;
	   }
	    public boolean isUsingLastPatientContactInfoOLD() {
	        return lpiold;
	    }
	
	/**
	 * Reads a whole file into a byte array sized from File.length(). An empty file gives a
	 * zero-length array without any read.
	 */
	public static byte[] getBytesFromFile(File file)throws IOException {
		 InputStream is = new FileInputStream(file);
		 // Get the size of the file
		 long length = file.length();
		 // Create the byte array to hold the data
		 byte[] bytes = new byte[(int)length];

		 // Read in the bytes
		 int offset = 0;
		 int numRead = 0;
		 // read may return fewer bytes than asked, so the loop keeps reading until the array is
		 // full or the stream ends (read returns -1). For example, with a 10-byte file read as 6
		 // and then 4 bytes, offset goes 0, 6, 10 and the loop stops.
		 while (offset < bytes.length
		        && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
		     offset += numRead;
		 }

		 // Ensure all the bytes have been read in
		 if (offset < bytes.length)  {
		     is.close();
		     // Reached when the stream ends early, for example when the file shrinks between the
		     // length call and the reads, leaving offset below the array length.
		     throw new IOException("Could not completely read file "+file.getName());
		 }

		 // Close the input stream and return bytes
		 is.close();
		 // Because of the check above, the returned array is completely filled from the file.
		 return bytes;
	}
	
}
