/*
 * Holds the settings for one WS-Trust client connection: the STS and validator endpoints, keystore
 * and truststore objects together with their raw bytes and passwords, the signing key and
 * certificate chain, trusted certificates, a log level, three flags for remote issuer, validator
 * and signature manager, portal and organization contact details, and the names used for the audit
 * query. It is a plain mutable holder with no validation, so every field stays null or false until
 * its setter is called. Setters store the given references, including arrays, without copying
 * them. Nothing here builds a KeyStore from its byte form or password, so callers must keep each
 * pair consistent themselves.
 */
package com.lanbelor.xua.configuration.client;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.logging.Level;

public class WSTrustConfigurationContainer {

	/**
	 * Endpoint strings are kept exactly as set; callers such as the reloader parse sts_url into a
	 * URL and fail if it is null or malformed.
	 */
	private String sts_name;
	private String sts_url;
	private String sts_validator_url;
	/**
	 * Read and written by two accessor pairs, getOther_name/setOther_name and
	 * getOtherImplementationName/setOtherImplementationName, which all share this one field.
	 */
	private String other_name;
	private KeyStore truststore;
	private KeyStore keystore;
	private X509Certificate certificate;
	/**
	 * The array is stored and returned by reference, so a caller that changes an element changes
	 * the chain held here.
	 */
	private X509Certificate[] certificate_chain;
	private PrivateKey signing_key;
	private X509Certificate [] trusted_certs;
	/**
	 * Stays null until setLog_level is called; there is no default level.
	 */
	private Level log_level;
	private String classname;
	private String displayName;
	/**
	 * These three flags default to false; they are written through setUseRemote... setters whose
	 * names differ from their isUse_remote... getters.
	 */
	private boolean use_remote_trc_issuer;
	private boolean use_remote_trc_validator;
	private boolean use_remote_signature_manager;

	private String portalUri;
	private String portalDescription;
	private String organizationName;
	private String organizationDisplayName;
	private String language;
	private String organizationURL;
	private String givenName;
	private String surName;
	private String email;
	private String phoneNumber;
	private String portalId;
	
	
	/**
	 * Defaults to false; it is read through getDumpCertificates rather than an is... getter.
	 */
	private boolean dumpCertificates;
	/**
	 * The raw store bytes and passwords are kept apart from the truststore and keystore fields
	 * above, and no method here converts one form into the other.
	 */
	private byte [] truststorebyte;
	private byte [] keystorebyte;
	private String keystore_password;
	private String truststore_password;
	
	/**
	 * Written by setnhinAuditQueryActionKEY, setnhinQueryNSKEY and setfindAuditEventsResponse, and
	 * read back through getNhinAuditQuerySOAPAction, getNhinAuditQueryNS and
	 * getNhinAuditQueryLocalNameResponse, whose names do not match the setters.
	 */
	private String nhinAuditQueryAction;
	private String nhinAuditQueryNS;
	private String findAuditEventsResponse;
	
	
	public boolean getDumpCertificates() {
		return dumpCertificates;
	}
		
	public String getOther_name() {
		return other_name;
	}
	public void setOther_name(String other_name) {
		this.other_name = other_name;
	}
	
	public boolean isUse_remote_trc_issuer() {
		return use_remote_trc_issuer;
	}

	public boolean isUse_remote_trc_validator() {
		return use_remote_trc_validator;
	}

	public boolean isUse_remote_signature_manager() {
		return use_remote_signature_manager;
	}

	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String name) {
		this.displayName = name;
	}
	public String getClassname() {
		return classname;
	}
	public void setClassname(String name) {
		this.classname = name;
	}
	/**
	 * Same field as getOther_name, so a value set through either setter is seen by both getters.
	 */
	public String getOtherImplementationName() {
		return other_name;
	}
	public void setOtherImplementationName(String name) {
		this.other_name = name;
	}
	public X509Certificate[] getCertificate_chain() {
		return certificate_chain;
	}
	public void setCertificate_chain(X509Certificate[] certificateChain) {
		certificate_chain = certificateChain;
	}
	public String getSts_name() {
		return sts_name;
	}
	public void setSts_name(String stsName) {
		sts_name = stsName;
	}
	public String getSts_url() {
		return sts_url;
	}
	public void setSts_url(String stsUrl) {
		sts_url = stsUrl;
	}
	public String getSts_validator_url() {
		return sts_validator_url;
	}
	public void setSts_validator_url(String stsValidatorUrl) {
		sts_validator_url = stsValidatorUrl;
	}
	public KeyStore getTruststore() {
		return truststore;
	}
	public void setTruststore(KeyStore truststore) {
		this.truststore = truststore;
	}
	public KeyStore getKeystore() {
		return keystore;
	}
	public void setKeystore(KeyStore keystore) {
		this.keystore = keystore;
	}
	public X509Certificate getCertificate() {
		return certificate;
	}
	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}
	public PrivateKey getSigning_key() {
		return signing_key;
	}
	public void setSigning_key(PrivateKey signingKey) {
		signing_key = signingKey;
	}
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public X509Certificate [] getTrusted_certs() {
		return trusted_certs;
	}
	public void setTrusted_certs(X509Certificate [] trustedCerts) {
		trusted_certs = trustedCerts;
	}
	public Level getLog_level() {
		return log_level;
	}
	public void setLog_level(Level logLevel) {
		log_level = logLevel;
	}
	public void setUseRemoteTRCIssuer(boolean use_remote_trc_issuer) {
		this.use_remote_trc_issuer = use_remote_trc_issuer;
	}
	public void setUseRemoteTRCValidator(boolean use_remote_trc_validator) {
		this.use_remote_trc_validator = use_remote_trc_validator;
	}
	public void setUseRemoteSignatureManager(boolean use_remote_signature_manager) {
		this.use_remote_signature_manager = use_remote_signature_manager;
	}
	public String getPortalUri() {
		return portalUri;
	}
	public void setPortalUri(String portalUri) {
		this.portalUri = portalUri;
	}
	public String getPortalDescription() {
		return portalDescription;
	}
	public void setPortalDescription(String portalDescription) {
		this.portalDescription = portalDescription;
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
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPortalId() {
		return portalId;
	}
	public void setPortalId(String portalId) {
		this.portalId = portalId;
	}

	public void setDumpCertificates(boolean dumpCertificates) {
		this.dumpCertificates = dumpCertificates;
	}


	/**
	 * Keeps the caller's array, so later changes the caller makes to it show up in
	 * getTruststoreByte.
	 */
	public void setTruststoreByte(byte[] truststoreBytes) {
		this.truststorebyte = truststoreBytes;		
	}
	public byte[] getTruststoreByte() {
		return this.truststorebyte;
	}
	
	public void setKeystoreByte(byte[] keystoreBytes) {
		this.keystorebyte = keystoreBytes;		
	}
	public byte[] getKeystoreByte() {
		return this.keystorebyte;
	}
	
	public void setKeystorePassword(String keystore_password) {
		this.keystore_password = keystore_password;		
	}
	public String getKeystorePassword() {
		return this.keystore_password;
	}

	
	public void setTruststorePassword(String truststore_password) {
		this.truststore_password = truststore_password;		
	}
	public String getTruststorePassword() {
		return this.truststore_password;
	}
	/**
	 * Stored in nhinAuditQueryAction and returned by getNhinAuditQuerySOAPAction.
	 */
	public void setnhinAuditQueryActionKEY(String nhinAuditQueryActionKEY)
	{
		this.nhinAuditQueryAction=nhinAuditQueryActionKEY;
	}
	public void setnhinQueryNSKEY(String nhinQueryNSKEY)
	{
		this.nhinAuditQueryNS=nhinQueryNSKEY;
	}
	public void setfindAuditEventsResponse(String findAuditEventsResponse)
	{
		this.findAuditEventsResponse=findAuditEventsResponse;
	}
	
	
	public String getNhinAuditQuerySOAPAction()
	{
		return this.nhinAuditQueryAction;
	}
	public String getNhinAuditQueryNS()
	{
		return this.nhinAuditQueryNS;
	}
	public String getNhinAuditQueryLocalNameResponse()
	{
		return this.findAuditEventsResponse;
	}

}
