package com.norsavia.datalinks.piservice.client;

import com.norsavia.common.Data;

/**
 * Result of reading a group of PI tags.
 * Contains a name/value pair of the requested tags.
 * Does not indicate the data quality of the collected tag attributes.
 * This class is not thread-safe.
 */
public class TagGroupReadResult {
	String tagNames[];
	Data tagValues[];
	
	/**
	 * Names and values are kept as given, not copied, and pair up by index.
	 */
	public TagGroupReadResult(String tagNames[], Data tagValues[]) {
		this.tagNames = tagNames;
		this.tagValues = tagValues;
	}
	
	/**
	 * The list of tag names that were read.
	 */
	public String[] getTagNames() {
		// Returns the stored array itself, so caller changes show here.
		return tagNames;
	}
	
	/**
	 * The list of tag values that were read.
	 */
	public Data[] getTagValues() {
		return tagValues;
	}
}
