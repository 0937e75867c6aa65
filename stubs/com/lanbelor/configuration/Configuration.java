/*
 * Stand-in for the maker's configuration library: one configuration document, a tree of
 * <node name="..."> whose leaves are <entry name="..."> holding <element key="...">value</element>.
 */
package com.lanbelor.configuration;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.exception.ConfigurationException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Configuration {

	private final String documentString;
	private final Element root;

	/**
	 * Parses the XML text of a configuration; text that is not well-formed throws.
	 */
	public Configuration(String documentString) throws ConfigurationException {
		this.documentString = documentString;
		try {
			this.root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(documentString))).getDocumentElement();
		} catch (Exception e) {
			throw new ConfigurationException("Unable to parse the configuration: " + e.getMessage(), e);
		}
	}

	public String getDocumentString() {
		return documentString;
	}

	private static Element child(Element parent, String tag, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(n.getNodeName())
					&& name.equals(((Element) n).getAttribute("name"))) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * The node at the path, or null.
	 */
	private Element node(String[] path, int length) {
		Element e = root;
		for (int i = 0; i < length && e != null; i++) {
			e = child(e, "node", path[i]);
		}
		return e;
	}

	/**
	 * The entries under the node at the path that hold an element with the key, in document order.
	 */
	public ConfigEntry[] getConfigEntriesContainingConfigElementWithKey(String[] path, String key) {
		List<ConfigEntry> found = new ArrayList<ConfigEntry>();
		Element node = node(path, path.length);
		if (node != null) {
			NodeList entries = node.getElementsByTagName("entry");
			for (int i = 0; i < entries.getLength(); i++) {
				ConfigEntry entry = new ConfigEntry((Element) entries.item(i));
				if (entry.getStringValue(key) != null) {
					found.add(entry);
				}
			}
		}
		return found.toArray(new ConfigEntry[found.size()]);
	}

	/**
	 * The entry at the path: the nodes named by all names but the last, then the entry named by
	 * the last.
	 */
	private ConfigEntry entry(String[] path) throws ConfigurationException {
		Element node = node(path, path.length - 1);
		Element entry = node == null ? null : child(node, "entry", path[path.length - 1]);
		if (entry == null) {
			throw new ConfigurationException("No configuration entry at " + String.join(" / ", path));
		}
		return new ConfigEntry(entry);
	}

	public String getStringValue(String[] path, String key) throws ConfigurationException {
		return entry(path).getStringValue(key);
	}

	public String[] getStringMultiValue(String[] path, String key) throws ConfigurationException {
		return entry(path).getStringMultiValue(key);
	}

	public boolean getBooleanValue(String[] path, String key) throws ConfigurationException {
		return entry(path).getBooleanValue(key);
	}

	public byte[] getBinaryValue(String[] path, String key) throws ConfigurationException {
		return entry(path).getBinaryValue(key);
	}

	public int getIntValue(String[] path, String key) throws ConfigurationException {
		String value = getStringValue(path, key);
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			throw new ConfigurationException("No whole number for " + key + ": " + value, e);
		}
	}
}
