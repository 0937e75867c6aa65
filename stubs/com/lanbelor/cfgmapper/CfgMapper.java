/*
 * Stand-in for the maker's configuration variable library: one map, for the whole program, of
 * variables such as $XUA_HTTP_HOST and their values.
 */
package com.lanbelor.cfgmapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CfgMapper {

	private static final Map<String, String> values = new ConcurrentHashMap<String, String>();

	public static boolean containsKey(String key) {
		return values.containsKey(key);
	}

	/**
	 * Sets the value of a variable; an existing value is kept unless overwrite is true.
	 */
	public static void addMappValue(String key, String value, boolean overwrite) {
		if (overwrite || !values.containsKey(key)) {
			values.put(key, value);
		}
	}

	/**
	 * Returns the text with every known variable replaced by its value; null stays null. Longer
	 * names are replaced first, so $A_B is not taken for $A followed by _B.
	 */
	public static String rplc(String text) {
		if (text == null) {
			return null;
		}
		List<String> keys = new ArrayList<String>(values.keySet());
		Collections.sort(keys, new Comparator<String>() {
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		for (String key : keys) {
			text = text.replace(key, values.get(key));
		}
		return text;
	}
}
