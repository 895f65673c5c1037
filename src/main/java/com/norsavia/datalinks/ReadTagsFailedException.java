/*
 * Checked exception with an optional message and no fields of its own.
 */
package com.norsavia.datalinks;

public class ReadTagsFailedException extends Exception {
	
	public ReadTagsFailedException() {
		super();
	}
	
	public ReadTagsFailedException(String msg) {
		super(msg);
	}
	
}
