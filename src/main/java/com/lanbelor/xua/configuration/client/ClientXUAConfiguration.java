/*
 * Builds a single shared object that holds the XUA client configuration. The constructor fetches
 * the "XUAClient" Configuration and then runs doStartup. doStartup bootstraps OpenSAML, makes sure
 * a $XUA_HTTP_HOST mapping exists, and turns each config entry that carries a "WS-Trust STS Name"
 * into a WSTrustConfigurationContainer. Each container gets the entry's URLs, portal and contact
 * fields, implementation class name, log level, truststore, keystore, signing key and
 * certificates. Containers are kept in a concurrent map keyed by STS name, which
 * getConfigurationFor reads. The stores are also re-encoded into two byte buffers that
 * getTruststore and getKeystore expose, and reloadConfiguration reruns the same startup on the
 * existing instance.
 */
package com.lanbelor.xua.configuration.client;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.tmed.cfg.ConfigProps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.opensaml.DefaultBootstrap;

/**
 * This class load the configuration for the XUA Client
 *
 */
public class ClientXUAConfiguration {

    /**
     * Replaced by reloadConfiguration before doStartup runs again, because doStartup reads its
     * entries from this field.
     */
    public Configuration cfg;
    /**
     * Declared volatile so that the double-checked locking in getInstance lets other threads see a
     * fully constructed instance.
     */
    private static volatile ClientXUAConfiguration instance = null;
    private final ConfigurationManager cfgManager = new ConfigurationManager();
    public Logger l = Logger.getLogger(ClientXUAConfiguration.class);
    /**
     * Keyed by STS name. doStartup only puts into this map and never removes, so a container whose
     * name drops out of the configuration on reload stays here, and a duplicate name replaces the
     * earlier container.
     */
    private ConcurrentHashMap<String, WSTrustConfigurationContainer> default_map = new ConcurrentHashMap<String, WSTrustConfigurationContainer>();
    /**
     * Reset and refilled for each entry, so after startup it holds only the truststore of the last
     * entry processed, re-encoded under PASSWORD.
     */
    private ByteArrayOutputStream ts_baos = new ByteArrayOutputStream();
    /**
     * Like ts_baos, reset per entry, so it ends up holding the keystore of the last entry
     * processed, re-encoded under PASSWORD.
     */
    private ByteArrayOutputStream ks_baos = new ByteArrayOutputStream();
    /**
     * Used for re-encoding both stores into the byte buffers, and handed out by getPassword so
     * that callers can load those bytes again.
     */
    private static final String PASSWORD = "spirit";

    /**
     * Creates the instance lazily with double-checked locking, loading ConfigProps before
     * construction. Any failure becomes an IllegalStateException and leaves instance null, so a
     * later call tries again from scratch.
     */
    public static ClientXUAConfiguration getInstance() {
        if (instance == null) {
            synchronized (ClientXUAConfiguration.class) {
                if (instance == null) {
                    try {
                        ConfigProps._loadProps();
                        instance = new ClientXUAConfiguration();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new IllegalStateException("Unable to instantiate the WSTrustClientConfiguration: " + e.getMessage(), e);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to create it. Construction fails with
     * IllegalStateException if either the configuration fetch or doStartup fails.
     */
    private ClientXUAConfiguration() {

        l.info("Instantiating a new configuration singleton");

        try {
            cfg = cfgManager.getConfigurationFor("XUAClient");
            l.debug(cfg.getDocumentString());

        } catch (Exception e) {
            l.error("Unable to instantiate a configuration for XUAClient");
            throw new IllegalStateException("Unable to instantiate a configuration for XUAClient: " + e.getMessage(), e);
        }

        // Catches Throwable rather than Exception, so even an Error thrown during startup is
        // rethrown as IllegalStateException, and the timing log is skipped.
        try {

            // OK let's do our own logic for getting the configuration
            long start = System.currentTimeMillis();
            // Timed so that the log shows how long the OpenSAML bootstrap plus loading every entry
            // took together.
            doStartup();
            long stop = System.currentTimeMillis();
            long time = stop - start;

            l.info("Loaded configuration for the XUA client. It took " + time + " millis");

        } catch (Throwable e) {
            l.error("Error while processing the configuration: " + e.getMessage(), e);
            throw new IllegalStateException("Unable to get the configuration: " + e.getMessage(), e);
        }
    }

    /**
     * Does the startup of the client
     */
    private void doStartup() throws ConfigurationException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // Bootstrap the OpenSAML library
        try {
            // Steps run in a fixed order: OpenSAML bootstrap first, then the $XUA_HTTP_HOST
            // default, then the entries. This order means the mapping is added before any entry
            // value passes through CfgMapper.rplc.
            l.debug("Loading the OpenSAML library");
            DefaultBootstrap.bootstrap();
        } catch (Exception e) {
            l.error("Unable to instantiate OpenSAML libraries (did you endorsed XML implementation?): " + e.getMessage(), e);
            // the caller has to handle this; the OpenSAML exception is wrapped
            // in a ConfigurationException
            throw new ConfigurationException("Unable to instantiate OpenSAMLlibraries: " + e.getMessage(), e);
        }

        l.debug("Checking for the $XUA_HTTP_HOST configuration variable");
        if (!CfgMapper.containsKey("$XUA_HTTP_HOST")) {
            l.warn("No $XUA_HTTP_HOST found in the CfgMapper. Adding local FQDN on port 8081");

            String localhost = null;
            try {
                localhost = "http://" + InetAddress.getLocalHost().getCanonicalHostName() + ":8081";
                l.warn("The $XUA_HTTP_HOST value is: " + localhost);
            } catch (UnknownHostException e) {
                throw new ConfigurationException("Unable to find localhost. Giving up.", e);
            }

            // add the new entry
            try {
                // If adding the mapping fails for any reason, startup aborts with a
                // ConfigurationException.
                CfgMapper.addMappValue("$XUA_HTTP_HOST", localhost, true);
            } catch (Exception e) {
                l.error("Unable to add a map value: " + e.getMessage(), e);
                throw new ConfigurationException(e);
            }
        }

        l.debug("Loading the configuration entries");
        String paths[] = {"XUA", "WS-Trust Client"};
        // Returns only the entries under the XUA / WS-Trust Client path that contain a "WS-Trust
        // STS Name" element. A null or empty result aborts startup before any container is built.
        ConfigEntry[] entries = cfg.getConfigEntriesContainingConfigElementWithKey(paths, "WS-Trust STS Name");
        if (entries == null || entries.length == 0) {
            l.error("No configuration entries was found for the XUA client");
            throw new ConfigurationException("No configuration entries was found for the XUA client");

        }

        // for each entry, we create a container for the configuration
        l.debug("Number of configuration items: " + entries.length);
        // Each entry must give a non-empty name, STS url and validator url, or the whole startup
        // aborts. Containers that earlier iterations already put into default_map stay there.
        for (ConfigEntry entry : entries) {

            WSTrustConfigurationContainer c = new WSTrustConfigurationContainer();

            // the name of the STS configuration
            String name = entry.getStringValue("WS-Trust STS Name");
            if (name == null || name.equals("")) {
                l.error("No name found");
                throw new ConfigurationException("No name found");
            }

            c.setSts_name(name);

            // get the STS url to be used to make the calls
            String sts_url = entry.getStringValue("WS-Trust STS url");
            // rplc runs before the emptiness check, so the null and empty test applies to the
            // value after replacement.
            sts_url = CfgMapper.rplc(sts_url);
            if (sts_url == null || sts_url.equals("")) {
                l.error("No STS url found");
                throw new ConfigurationException("No STS url found");
            }

            c.setSts_url(sts_url);

            // get the STS url validator
            String sts_validator_url = entry.getStringValue("WS-Trust Validator url");
            sts_validator_url = CfgMapper.rplc(sts_validator_url);
            if (sts_validator_url == null || sts_validator_url.equals("")) {
                l.error("No STS Validator url found");
                throw new ConfigurationException("No STS Validator url found");
            }

            c.setSts_validator_url(sts_validator_url);

            // The four boolean flags are copied to the container unchanged; nothing in this class
            // acts on them.
            boolean use_remote_trc_issuer = entry.getBooleanValue("Use common components TRC Issuer");

            c.setUseRemoteTRCIssuer(use_remote_trc_issuer);

            boolean use_remote_trc_validator = entry.getBooleanValue("Use common components TRC Validator");
            c.setUseRemoteTRCValidator(use_remote_trc_validator);

            boolean use_remote_signature_manager = entry.getBooleanValue("Use common components signature manager");
            c.setUseRemoteSignatureManager(use_remote_signature_manager);

            boolean dumpCertificates = entry.getBooleanValue("DumpCertificates");
            c.setDumpCertificates(dumpCertificates);

            // Only portalUri and portalId go through CfgMapper.rplc; the other portal,
            // organization and contact fields are stored exactly as read.
            String portalUri = entry.getStringValue("portalUri");
            portalUri = CfgMapper.rplc(portalUri);
            c.setPortalUri(portalUri);

            String portalDescription = entry.getStringValue("portalDescription");
            c.setPortalDescription(portalDescription);

            String organizationName = entry.getStringValue("organizationName");
            c.setOrganizationName(organizationName);

            String organizationDisplayName = entry.getStringValue("organizationDisplayName");
            c.setOrganizationDisplayName(organizationDisplayName);

            String language = entry.getStringValue("language");
            c.setLanguage(language);

            String organizationURL = entry.getStringValue("organizationURL");
            c.setOrganizationURL(organizationURL);

            String givenName = entry.getStringValue("givenName");
            c.setGivenName(givenName);

            String surName = entry.getStringValue("surName");
            c.setSurName(surName);

            String email = entry.getStringValue("email");
            c.setEmail(email);

            String phoneNumber = entry.getStringValue("phoneNumber");
            c.setPhoneNumber(phoneNumber);

            String portalId = entry.getStringValue("portalId");
            portalId = CfgMapper.rplc(portalId);
            c.setPortalId(portalId);

            String nhinAuditQueryActionKEY = entry.getStringValue("nhinAuditQueryActionKEY");
            c.setnhinAuditQueryActionKEY(nhinAuditQueryActionKEY);

            String nhinQueryNSKEY = entry.getStringValue("nhinQueryNSKEY");
            c.setnhinQueryNSKEY(nhinQueryNSKEY);

            String findAuditEventsResponse = entry.getStringValue("findAuditEventsResponse");
            c.setfindAuditEventsResponse(findAuditEventsResponse);

            // get the implementation used
            String implementation = entry.getStringValue("WS-Trust request implementation plugin");

            // "please_select" means no implementation was chosen and aborts the startup. "OTHER"
            // takes the class name verbatim from "Other" and the label from "Display name". Any
            // other value is a simple class name under com.lanbelor.ws.XUA.client, e.g. "Foo"
            // becomes "com.lanbelor.ws.XUA.client.Foo", and that is also the display name.
            if (implementation.equals("please_select")) {
                l.error("No value provided for the implementation type");
                throw new ConfigurationException("No value provided for the implementation type");

            } else if (implementation.equals("OTHER")) {

                String display_name = entry.getStringValue("Display name");
                String other = entry.getStringValue("Other");
                // the user has decided to use its own impl
                c.setClassname(other);
                c.setDisplayName(display_name);

            } else {
                // we prepend the path to get a valid java class name
                String classname = "com.lanbelor.ws.XUA.client." + implementation;
                c.setClassname(classname);
                c.setDisplayName(classname);

            }

            // get the log level desired
            c.setLog_level(Level.parse(entry.getStringValue("LogLevel")));

            // get the keystore and truststore
            String use_fs_truststore = entry.getStringValue("Use filesystem truststore");

            // These filesystem paths are used only when "KeyStore choosing" is not "LDAP".
            String use_fs_keystore = entry.getStringValue("Use filesystem keystore");

            // truststores or keystores are either stored on the LDAP or in
            // a file, we need to have the ability to choose
            String keystore_choosing = entry.getStringValue("KeyStore choosing");

            // Both passwords are needed by KeyStore.load in either branch, and they are also
            // copied onto the container.
            String truststore_password = entry.getStringValue("TrustStore Password");
            String keyalias = entry.getStringValue("KeyStore Alias");
            String keystore_password = entry.getStringValue("KeyStore Password");


            c.setKeystorePassword(keystore_password);
            c.setTruststorePassword(truststore_password);


            // we need to get the certificates and trusted CA certs
            l.debug(name + " Loading the truststore");
            // first, check if the certificate is in the LDAP or from a file

            KeyStore ts = KeyStore.getInstance("JKS");
            // Only the exact value "LDAP" loads the store from the entry's binary value; any other
            // value reads the filesystem path. The keystore below follows the same choice.
            if (keystore_choosing.equals("LDAP")) {

                byte[] truststore = entry.getBinaryValue("TrustStore");
                ts.load(new ByteArrayInputStream(truststore), truststore_password.toCharArray());
                c.setTruststoreByte(truststore);
                c.setTruststore(ts);

            } else {
                // we take from the filesystem
                FileInputStream fis = new FileInputStream(use_fs_truststore);
                ts.load(fis, truststore_password.toCharArray());
                fis.close();
                // The file is opened a second time through getBytesFromFile so that the container
                // holds the raw bytes as well as the parsed KeyStore.
                c.setTruststoreByte(getBytesFromFile(new File(use_fs_truststore)));
                c.setTruststore(ts);
            }

            // now, let's get the trusted certificates
            try {
                // Each alias adds one array element, in enumeration order. A certificate that is
                // not X.509 makes the cast fail, which the catch turns into a
                // ConfigurationException.
                Enumeration<String> aliases = ts.aliases();
                ArrayList<X509Certificate> trusted_cert_list = new ArrayList<X509Certificate>();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate trusted_cert = (X509Certificate) ts.getCertificate(alias);
                    l.debug(name + " Loading as trusted certificate: " + trusted_cert);

                    trusted_cert_list.add(trusted_cert);
                }

                // Copied one element at a time into a typed X509Certificate array, because the
                // array from toArray is typed Object[].
                Object[] list_certs = trusted_cert_list.toArray();
                X509Certificate[] trusted_certs = new X509Certificate[list_certs.length];
                for (int j = 0; j < list_certs.length; j++) {
                    trusted_certs[j] = (X509Certificate) list_certs[j];
                    l.debug("Adding as cert chain of the keystore: " + trusted_certs[j]);
                }

                c.setTrusted_certs(trusted_certs);
                // Reset first so the buffer holds only this entry's truststore, encoded under
                // PASSWORD rather than the entry's own truststore password.
                ts_baos.reset();
                ts.store(ts_baos, ClientXUAConfiguration.PASSWORD.toCharArray());

            } catch (Exception e) {
                l.error("Unable to load the truststore: " + e.getMessage(), e);
                throw new ConfigurationException(e);
            }

            l.debug(name + " Loading the keystore");
            KeyStore ks = KeyStore.getInstance("JKS");
            if (keystore_choosing.equals("LDAP")) {

                // In the LDAP branch the container keeps the exact bytes that were read from the
                // entry.
                byte[] keystore = entry.getBinaryValue("KeyStore");
                ks.load(new ByteArrayInputStream(keystore), keystore_password.toCharArray());
                c.setKeystoreByte(keystore);

            } else {
                // we take from the filesystem
                FileInputStream fis = new FileInputStream(use_fs_keystore);
                ks.load(fis, keystore_password.toCharArray());
                fis.close();
                c.setKeystoreByte(getBytesFromFile(new File(use_fs_keystore)));

            }
            // Set after either branch, so the container always holds the parsed keystore before
            // the key lookups below.
            c.setKeystore(ks);

            // The signing key, certificate and chain all come from the one "KeyStore Alias".
            // KeyStore returns null for an alias it does not hold, and those nulls are stored as
            // they are; a failing getKey or a failing cast aborts startup.
            try {
                // get the signing key
                c.setSigning_key((PrivateKey) ks.getKey(keyalias, keystore_password.toCharArray()));

                // get the certificate
                c.setCertificate((X509Certificate) ks.getCertificate(keyalias));

                // get the chain
                Certificate[] chain = ks.getCertificateChain(keyalias);
                // When the alias has no chain, the container's chain is left unset rather than set
                // to an empty array.
                if (chain != null) {

                    X509Certificate[] x509chain = new X509Certificate[chain.length];
                    for (int j = 0; j < chain.length; j++) {
                        x509chain[j] = (X509Certificate) chain[j];
                    }
                    c.setCertificate_chain(x509chain);
                }

                l.debug(name + " Loading the keystore certificate: " + c.getCertificate());
                // Reset for the same reason as ts_baos, so it holds only this entry's keystore
                // under PASSWORD.
                ks_baos.reset();
                ks.store(ks_baos, ClientXUAConfiguration.PASSWORD.toCharArray());

            } catch (Exception e) {
                l.error(name + " Unable to recover the signing key: " + e.getMessage(), e);
                throw new ConfigurationException(e);

            }

            l.debug(name + " adding to the hashmap");
            // Put only after both stores and the key have loaded, so a container that failed
            // partway never enters the map.
            default_map.put(name, c);
        }
    }

    /**
     * Gets the configuration item for the requested method
     *
     * @param name Name of the configuration
     * @return The WS-trust container configuration
     */
    public WSTrustConfigurationContainer getConfigurationFor(String name) throws ConfigurationException {

        // A null name is rejected here because ConcurrentHashMap.get throws NullPointerException
        // on a null key.
        if (name == null) {
            l.error("No name found for the configuration");
            throw new ConfigurationException("No name found for the configuration");
        }
        WSTrustConfigurationContainer configuration_retrieved = default_map.get(name);
        // An unknown name raises ConfigurationException instead of returning null, so callers
        // never need to check for null.
        if (configuration_retrieved == null) {
            l.error("The configuration named " + name + " was not found in the configuration map");
            throw new ConfigurationException("The configuration named " + name + " was not found in the configuration map");
        }

        return configuration_retrieved;

    }

    /**
     * Get all the values
     */
    public ConcurrentHashMap<String, WSTrustConfigurationContainer> getDefaultHashMap() {
        // Returns the live map itself, not a copy. Callers therefore see containers added by a
        // later reload, and any change they make affects getConfigurationFor.
        return this.default_map;
    }

    /**
     * Reloads the configuration
     *
     * @return True if the configuration has been reloaded successfuly, fals otherwise
     */
    public boolean reloadConfiguration() {

        // Works on the existing instance. A failure to load props or fetch the configuration
        // throws IllegalStateException, while a failure inside doStartup only makes the method
        // return false.
        try {
            ConfigProps._loadProps();
            l.info("Reloading configuration");
            // cfg is replaced before doStartup runs, because doStartup reads the entries from this
            // field.
            cfg = cfgManager.reloadConfigurationFor("XUAClient");

        } catch (Exception e) {
            l.error("Unable to instantiate a configuration for XUAClient");
            e.printStackTrace();
            throw new IllegalStateException("Unable to instantiate a configuration for XUAClient: " + e.getMessage(), e);
        }

        try {
            // OK let's do our own logic for getting the configuration
            doStartup();
            return true;
        } catch (Exception e) {
            l.error("Unable to reload the configuration: " + e.getMessage(), e);
            // After a false return, default_map may hold containers built by this partial reload
            // next to older ones, and OpenSAML has been bootstrapped again.
            return false;
        }
    }


    /**
     * Same behaviour as reloadConfiguration; this is the method ClientXUAConfigurationReloader
     * calls.
     */
    public boolean reload() {
        return reloadConfiguration();
    }

    public byte[] getKeystore() {
        // Bytes of the keystore last re-encoded by doStartup; they open with getPassword, not with
        // the configured keystore password.
        return ks_baos.toByteArray();
    }

    public byte[] getTruststore() {
        // Bytes of the truststore last re-encoded by doStartup; like getKeystore, they open with
        // getPassword.
        return ts_baos.toByteArray();
    }

    public String getPassword() {
        return ClientXUAConfiguration.PASSWORD;
    }

    /**
     * Reads a whole file into an array whose size is File.length cast to int. If the stream ends
     * before the array is full, it throws IOException.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read returns -1 at end of stream, which ends the loop. For example, a 100-byte file read
        // as 60 and then 40 bytes finishes with offset 100.
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            is.close();
            throw new IOException("Could not completely read file " + file.getName());
        }


        // Close the input stream and return bytes
        is.close();
        return bytes;
    }
}
