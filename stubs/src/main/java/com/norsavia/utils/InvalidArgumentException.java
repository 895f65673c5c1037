/*
 * Stand-in for the platform's checked exception for a bad argument
 * (com.norsavia.utils.InvalidArgumentException).
 */
package com.norsavia.utils;

public class InvalidArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidArgumentException(String message) {
		super(message);
	}
}
