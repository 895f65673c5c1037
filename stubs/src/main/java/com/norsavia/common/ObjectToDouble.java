/*
 * Stand-in for the platform's value conversion (com.norsavia.common.ObjectToDouble): turns a JSON
 * leaf (number, numeric text or boolean) into a double.
 */
package com.norsavia.common;

public class ObjectToDouble {

	/** Throws IllegalArgumentException (NumberFormatException for text) on what it can't convert. */
	public static double toDouble(Object value) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1.0 : 0.0;
		if (value instanceof String)
			return Double.parseDouble(((String) value).trim());
		throw new IllegalArgumentException("Not a number: " + value);
	}
}
