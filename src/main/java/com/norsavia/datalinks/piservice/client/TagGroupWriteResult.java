package com.norsavia.datalinks.piservice.client;

import java.util.HashMap;

/**
 * Result of writing values/attributes to several PI tags in a single operation.
 * This class is not thread-safe.
 */
public class TagGroupWriteResult {
	HashMap<String,String> errorMessages = new HashMap<String,String>();
	
	/**
	 * Gets the success status of the value write for a particular tag.
	 * Returns <code>true</code> if the value write succeeded, <code>false</code> if it failed.
	 * @param tagName The name of the tag that was written.
	 * @see {@link TagGroupWriteResult#getErrorMessage(String tagName)}
	 */
	public boolean isWriteSuccess(String tagName) {
		// A tag counts as succeeded unless an error was recorded, so names never written also
		// report true.
		return !errorMessages.containsKey(tagName);
	}

	public void setErrorMessage(String tagName, String error) {
		// A later call for the same tag replaces the earlier message. A null message still marks
		// failure.
		errorMessages.put(tagName, error);
	}
	
	/**
	 * Gets the error message for a group tag write.
	 * @param tagName The name of the tag that was written.
	 * @see {@link TagGroupWriteResult#isWriteSuccess(String tagName)}
	 */
	public String getErrorMessage(String tagName) {
		// Null when no error was recorded for the tag.
		return errorMessages.get(tagName);
	}
}
