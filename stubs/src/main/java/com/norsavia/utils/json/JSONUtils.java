/*
 * Stand-in for the platform's JSON helpers (com.norsavia.utils.json.JSONUtils), on org.json.
 * A field path is object keys joined by dots; a path through an array gives one value per element.
 */
package com.norsavia.utils.json;

import com.norsavia.common.Data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {

	/** A number gives good type-0 Data; JSON null or anything else gives bad Data. */
	public static Data toDoubleData(Object value) {
		if (value instanceof Number)
			return new Data(((Number) value).doubleValue());
		return new Data();
	}

	/**
	 * All values at the path, one per element where the path passes through an array (an array
	 * at the end gives its elements); JSON nulls are left out. Null when the path is absent.
	 */
	public static Object[] getValuesFromJSON(JSONObject json, String fieldPath) {
		List<Object> values = new ArrayList<>();
		if (!collect(json, fieldPath.split("\\."), 0, values))
			return null;
		return values.toArray();
	}

	private static boolean collect(Object node, String[] keys, int index, List<Object> values) {
		if (node instanceof JSONArray) {
			boolean found = index == keys.length;
			for (Object element : (JSONArray) node)
				found |= collect(element, keys, index, values);
			return found;
		}
		if (index == keys.length) {
			if (node != JSONObject.NULL)
				values.add(node);
			return true;
		}
		if (node instanceof JSONObject && ((JSONObject) node).has(keys[index]))
			return collect(((JSONObject) node).get(keys[index]), keys, index + 1, values);
		return false;
	}

	/** The first value at the path as type-0 Data; bad when absent or not a number. */
	public static Data getNumericDataAtFieldPath(JSONObject json, String path) {
		Object[] values = getValuesFromJSON(json, path);
		return (values == null || values.length == 0) ? new Data() : toDoubleData(values[0]);
	}

	/** The values at the path as type-1 Data; bad when absent or one is not a number. */
	public static Data getNumericArrayDataAtFieldPath(JSONObject json, String path) {
		Object[] values = getValuesFromJSON(json, path);
		if (values == null)
			return bad((byte) 1, new double[0]);
		double[] numbers = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			if (!(values[i] instanceof Number))
				return bad((byte) 1, new double[0]);
			numbers[i] = ((Number) values[i]).doubleValue();
		}
		return new Data(System.currentTimeMillis(), (byte) 1, numbers, 0);
	}

	/** The first value at the path as text, type-2 Data; bad when absent. */
	public static Data getStringDataAtFieldPath(JSONObject json, String path) {
		Object[] values = getValuesFromJSON(json, path);
		if (values == null || values.length == 0)
			return bad((byte) 2, "");
		return new Data(System.currentTimeMillis(), (byte) 2, values[0].toString(), 0);
	}

	/** The values at the path as text, type-3 Data; bad when absent. */
	public static Data getStringArrayDataAtFieldPath(JSONObject json, String path) {
		Object[] values = getValuesFromJSON(json, path);
		if (values == null)
			return bad((byte) 3, new String[0]);
		String[] texts = new String[values.length];
		for (int i = 0; i < values.length; i++)
			texts[i] = values[i].toString();
		return new Data(System.currentTimeMillis(), (byte) 3, texts, 0);
	}

	private static Data bad(byte valueType, Object empty) {
		return new Data(System.currentTimeMillis(), valueType, empty, 2);
	}
}
