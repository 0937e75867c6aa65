/*
 * Lazily creates one shared holder for the "XUA_PLUS_PLUS" configuration. It reads eleven boolean
 * switches, a purpose-of-use string, and two binary XML documents, which are parsed into DOM root
 * elements for role and purpose-of-use lookups. The constructor loads the configuration and then
 * runs doStartup. Any failure there reaches callers of getInstance as an IllegalStateException,
 * and no instance is stored. doStartup is public, so it can be called again to refresh the fields
 * from the same cfg object.
 */
package com.lanbelor.xua.configuration.server;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XUAPLUSPLUSConf {

	/**
	 * One log message object is shared by the whole instance; the constructor adds entries to it
	 * and calls log() after each step.
	 */
	private ArchiveLogMessage l = new ArchiveLogMessage( STLType.Backend.name(), STLDevice.SpiritSecurity.name(), STLActor.IDP.name(), "SpiritIdentityProvider2", new Action("XUA Plus plus configuration"), "");
		
	/**
	 * Public and not final, so outside code can replace the configuration object that a later
	 * doStartup reads.
	 */
	public Configuration cfg;
	private final ConfigurationManager cfgManager = new ConfigurationManager();
	
	private boolean xspaSubject;
	private boolean xspaorganization;
	private boolean xspaorgid;
	private boolean xspapou;
	private boolean xsparole;
	private boolean subjectrole;
	private boolean npi;
	private boolean authzconsent;
	private boolean patid;
	
	private boolean xuapou;
	
	/**
	 * Raw XML bytes from the "snomed_role" key; snomedElement is parsed from them.
	 */
	private byte [] snomed;
	private Element snomedElement;
	/**
	 * Raw XML bytes from the "snomed_pou" key; pouElement is parsed from them.
	 */
	private byte [] poufile;
	private Element pouElement;
	private String poustring;
	
	// Support the old NHIN2011 
	// list of PoU 
	private boolean pou2011;
	
	// Resolves every external entity or DTD to empty content
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver()
	{
		public InputSource resolveEntity(String publicId, String systemId)
		{
			return new InputSource(new StringReader(""));
		}
	};
	
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private static volatile XUAPLUSPLUSConf instance = null;
	public static XUAPLUSPLUSConf getInstance()
	{
		if (instance == null)
		{
			synchronized( XUAPLUSPLUSConf.class)
			{
				// Checked again under the lock so that threads which waited do not each build
				// their own instance.
				if (instance == null)
				{
					try
					{
						instance = new XUAPLUSPLUSConf();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// The constructor already throws IllegalStateException, so this wraps it a
						// second time and instance stays null, letting a later call try again.
						throw new IllegalStateException( "Unable to instantiate the XUAPLUSPLUSConf: "+e.getMessage(),e);
					}
				}
			}
		}
		return instance;
	}
	
	private XUAPLUSPLUSConf() 
	{
		l.addFinest("Instantiating a new configuration singleton");
		try
		{
			cfg = cfgManager.getConfigurationFor("XUA_PLUS_PLUS");

		} catch (Exception e) {
			l.error("Unable to instantiate a configuration for XUA_PLUS_PLUS");
			e.printStackTrace();
			throw new IllegalStateException("Unable to instantiate a configuration for XUA_PLUS_PLUS: "+e.getMessage(),e);
		}finally
		{
			// Runs on success and on failure alike, so the entries gathered so far are written
			// before any exception leaves.
			l.log();
		}
		try
		{
			doStartup();
			
		} catch (ConfigurationException e) 
		{
			l.error("Unable to get the configuration: "+e.getMessage(),e);
 			e.printStackTrace();
			throw new IllegalStateException("Unable to get the configuration: "+e.getMessage(),e);

		}finally
		{
			l.log();
		}
		
	}

	public void doStartup() throws ConfigurationException 
	{
		// Every setting is read from the same three-level path, and only the key name differs.
		xspaSubject = cfg.getBooleanValue(new String[]{"XUA_PLUS_PLUS","XUA_PLUS_PLUS","XUA_PLUS_PLUS"}, "xspasubject");
		
		xspaorganization = cfg.getBooleanValue(new String[]{"XUA_PLUS_PLUS","XUA_PLUS_PLUS","XUA_PLUS_PLUS"}, "xspaorganization");
		
		xspaorgid = cfg.getBooleanValue(new String[]{"XUA_PLUS_PLUS","XUA_PLUS_PLUS","XUA_PLUS_PLUS"}, "xspaorgid");
		
		xspapou = cfg.getBooleanValue(new String[]{"XUA_PLUS_PLUS","XUA_PLUS_PLUS","XUA_PLUS_PLUS"}, "xspapou");
		
		xsparole = cfg.getBooleanValue(new String[]{"XUA_PLUS_PLUS","XUA_PLUS_PLUS","XUA_PLUS_PLUS"}, "xsparole");
		
		subjectrole = cfg.getBooleanValue(new String[]{"XUA_PLUS_PLUS","XUA_PLUS_PLUS","XUA_PLUS_PLUS"}, "subjectrole");
		
		npi = cfg.getBooleanValue(new String[]{"XUA_PLUS_PLUS","XUA_PLUS_PLUS","XUA_PLUS_PLUS"}, "npi");
		
		authzconsent = cfg.getBooleanValue(new String[]{"XUA_PLUS_PLUS","XUA_PLUS_PLUS","XUA_PLUS_PLUS"}, "authzconsent");
		
		patid = cfg.getBooleanValue(new String[]{"XUA_PLUS_PLUS","XUA_PLUS_PLUS","XUA_PLUS_PLUS"}, "patid");
		
		xuapou = cfg.getBooleanValue(new String[]{"XUA_PLUS_PLUS","XUA_PLUS_PLUS","XUA_PLUS_PLUS"}, "xuapou");
		
		pou2011 = cfg.getBooleanValue(new String[]{"XUA_PLUS_PLUS","XUA_PLUS_PLUS","XUA_PLUS_PLUS"}, "pou2011");
		
		// Binary values may be null; in that case the matching Element is not parsed and keeps
		// whatever an earlier doStartup call left there.
		snomed = cfg.getBinaryValue(new String[]{"XUA_PLUS_PLUS","XUA_PLUS_PLUS","XUA_PLUS_PLUS"}, "snomed_role");
		
		poufile = cfg.getBinaryValue(new String[]{"XUA_PLUS_PLUS","XUA_PLUS_PLUS","XUA_PLUS_PLUS"}, "snomed_pou");
		
		poustring = cfg.getStringValue(new String[]{"XUA_PLUS_PLUS","XUA_PLUS_PLUS","XUA_PLUS_PLUS"}, "poustring");
		
		if(snomed!=null)
		{
			ByteArrayInputStream bais = new ByteArrayInputStream( snomed );
		 	   try
		 	   {
		 		  // A fresh builder is made for each document, and the entity resolver is set
		 		  // before parse so that it applies to this parse.
		 		  DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		 		  db.setEntityResolver( NO_EXTERNAL_ENTITIES );
		 	      Document doc = db.parse( bais );
		 	      snomedElement = doc.getDocumentElement();  
		 	   }
		 	   catch (Exception e)
		 	   {
		 		   // Any parse error stops doStartup. Fields assigned above it keep their new
		 		   // values, while the elements not yet parsed keep their old ones.
		 		   throw new ConfigurationException( e);
		 	   }
		}
		if(poufile!=null)
		{
			ByteArrayInputStream bais = new ByteArrayInputStream( poufile );
		 	   try
		 	   {
		 		  DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		 		  db.setEntityResolver( NO_EXTERNAL_ENTITIES );
		 	      Document doc = db.parse( bais );
		 	      pouElement = doc.getDocumentElement();  
		 	   }
		 	   catch (Exception e)
		 	   {
		 		   throw new ConfigurationException( e);
		 	   }
			
		}
	}

	public ArchiveLogMessage getL() {
		return l;
	}

	public Configuration getCfg() {
		return cfg;
	}

	/**
	 * Raw "poustring" value, separate from the parsed purpose-of-use document returned by
	 * getPurposeOfUseElement.
	 */
	public String getPurposeOfUseString() {
		return poustring;
	}

	public ConfigurationManager getCfgManager() {
		return cfgManager;
	}

	public Element getPurposeOfUseElement() {
		return pouElement;
	}

		public boolean isXspaSubject() {
			return xspaSubject;
		}

		public boolean isXspaorganization() {
			return xspaorganization;
		}

		public boolean isXspaorgid() {
			return xspaorgid;
		}

		public boolean isXspapou() {
			return xspapou;
		}

		public boolean isXsparole() {
			return xsparole;
		}

		public boolean isSubjectrole() {
			return subjectrole;
		}

		public boolean isNpi() {
			return npi;
		}

		public boolean isAuthzconsent() {
			return authzconsent;
		}

		public boolean isPatid() {
			return patid;
		}

		public boolean isXuapou() {
			return xuapou;
		}
		
		/**
		 * Root element of the "snomed_role" document, or null if that value has never been set.
		 */
		public Element getRoleElement() 
		{
			return snomedElement;
		}

		/**
		 * Returns the "pou2011" switch that selects the older purpose-of-use list.
		 */
		public boolean getOldPurposeOfUseNHIN2011() {
			return pou2011;
		}
	
}
