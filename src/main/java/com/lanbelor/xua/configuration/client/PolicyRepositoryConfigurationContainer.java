/*
 * Holds the settings for one policy repository as plain mutable fields: names and URIs, an
 * implementation class name and display name, the signing key with its certificate and chain, the
 * trusted certificates, a log level, a flag for dumping certificates, and the raw keystore and
 * truststore bytes with their passwords. Each accessor reads or writes one field directly, with no
 * checks. Arrays passed in or returned are therefore the same objects the caller holds.
 */
package com.lanbelor.xua.configuration.client;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.logging.Level;

public class PolicyRepositoryConfigurationContainer {

    private String name;
    private String uri;
    private String pdp_uri;
    private String other_name;
    private String classname;
    private String display_name;
    private X509Certificate certificate;
    private X509Certificate[] certificate_chain;
    private PrivateKey signing_key;
    private X509Certificate[] trusted_certs;
    private Level log_level;
    private boolean isDumpCertificates;
    private byte[] keystorebyteArray;
    private byte[] truststorebyteArray;
    private String truststore_password;
    private String keystore_password;

    public byte[] getKeystoreByteArray() {
        return keystorebyteArray;
    }

    public byte[] getTruststoreByteArray() {
        return truststorebyteArray;
    }

    /**
     * The getter for isDumpCertificates; it pairs with setDumpCertificates and defaults to false
     * until that setter is called.
     */
    public boolean getDumpCertificates() {
        return isDumpCertificates;
    }

    public void setDisplay_name(String name) {
        this.display_name = name;

    }

    public String getDisplay_name() {
        return display_name;
    }

    /**
     * pdp_uri is a separate field from uri; setting one never changes the other.
     */
    public String getPdpURI() {
        return pdp_uri;
    }

    public void setPdpURI(String uri) {
        this.pdp_uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * other_name and classname are independent fields; nothing in this class derives one from the
     * other.
     */
    public String getOther_name() {
        return other_name;
    }

    public void setOther_name(String otherName) {
        other_name = otherName;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate[] getCertificate_chain() {
        return certificate_chain;
    }

    public void setCertificate_chain(X509Certificate[] certificateChain) {
        certificate_chain = certificateChain;
    }

    public PrivateKey getSigning_key() {
        return signing_key;
    }

    public void setSigning_key(PrivateKey signingKey) {
        signing_key = signingKey;
    }

    public X509Certificate[] getTrusted_certs() {
        return trusted_certs;
    }

    public void setTrusted_certs(X509Certificate[] trustedCerts) {
        trusted_certs = trustedCerts;
    }

    public Level getLog_level() {
        return log_level;
    }

    public void setLog_level(Level logLevel) {
        log_level = logLevel;
    }

    public void setDumpCertificates(boolean isDumpcertificates) {
        this.isDumpCertificates = isDumpcertificates;
    }

    /**
     * Stores the caller's array reference, so later changes to that array show through
     * getKeystoreByteArray.
     */
    public void setKeystoreByteArray(byte[] keystore) {
        this.keystorebyteArray = keystore;
    }

    public void setTruststoreByteArray(byte[] truststore) {
        this.truststorebyteArray = truststore;
    }

    /**
     * Kept next to the store bytes; nothing here checks that the password actually opens them.
     */
    public void setKeystorePassword(String keystore_password) {
        this.keystore_password = keystore_password;
    }

    public void setTruststorePassword(String truststore_password) {
        this.truststore_password = truststore_password;
    }

    public String getKeystorePassword() {
        return keystore_password;
    }

    public String getTruststorePassword() {
        return truststore_password;
    }
}
