/*
 * Stand-in for the maker's configuration library: one entry of a configuration, a list of
 * <element key="...">value</element>. A key the entry lacks reads null (false for a boolean).
 */
package com.lanbelor.configuration.dataobjects;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigEntry {

	private final Element entry;

	public ConfigEntry(Element entry) {
		this.entry = entry;
	}

	/**
	 * The values of every element with this key, in document order.
	 */
	public String[] getStringMultiValue(String key) {
		List<String> found = new ArrayList<String>();
		for (Node n = entry.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "element".equals(n.getNodeName())
					&& key.equals(((Element) n).getAttribute("key"))) {
				found.add(n.getTextContent());
			}
		}
		return found.toArray(new String[found.size()]);
	}

	public String getStringValue(String key) {
		String[] values = getStringMultiValue(key);
		return values.length == 0 ? null : values[0];
	}

	public boolean getBooleanValue(String key) {
		return Boolean.parseBoolean(getStringValue(key));
	}

	/**
	 * A binary value is base64 text; an empty one reads null.
	 */
	public byte[] getBinaryValue(String key) {
		String value = getStringValue(key);
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		return Base64.getMimeDecoder().decode(value);
	}
}
