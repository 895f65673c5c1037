/*
 * Stand-in for the platform's double helpers (com.norsavia.utils.DoubleMath).
 */
package com.norsavia.utils;

public class DoubleMath {

	private static final double TOLERANCE = 1e-9;

	/** Equal within a small relative tolerance. */
	public static boolean EqualTo(double a, double b) {
		if (a == b)
			return true;
		return Math.abs(a - b) <= TOLERANCE * Math.max(Math.abs(a), Math.abs(b));
	}

	/** NaN or infinite: no usable number. */
	public static boolean IsBad(double value) {
		return Double.isNaN(value) || Double.isInfinite(value);
	}
}
