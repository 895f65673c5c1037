/*
 * Stand-in for the platform's map-to-JSON helper (com.norsavia.utils.json.HashMapToNestedJson), on
 * org.json: dotted keys become nested objects.
 */
package com.norsavia.utils.json;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HashMapToNestedJson {

	/**
	 * One JSON object text; "a.b" = 1 becomes {"a":{"b":1}}. Values are Double, double[], String
	 * or String[].
	 */
	public static String convertToJson(Map<String, Object> map) {
		JSONObject root = new JSONObject();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String[] keys = entry.getKey().split("\\.");
			JSONObject parent = root;
			for (int i = 0; i < keys.length - 1; i++) {
				JSONObject child = parent.optJSONObject(keys[i]);
				if (child == null) {
					child = new JSONObject();
					parent.put(keys[i], child);
				}
				parent = child;
			}
			Object value = entry.getValue();
			// org.json takes Java arrays through the JSONArray constructor
			if (value instanceof double[] || value instanceof String[])
				value = new JSONArray(value);
			parent.put(keys[keys.length - 1], value);
		}
		return root.toString();
	}
}
