/*
 * Checked exception with an optional message and no fields of its own.
 */
package com.norsavia.datalinks;

public class WriteTagsFailedException extends Exception {
	
	public WriteTagsFailedException() {
		super();
	}
	
	public WriteTagsFailedException(String msg) {
		super(msg);
	}
	
}
