/*
 * Stand-in for the platform's tag definition (com.norsavia.common.TagInfo): a tag of the in-memory
 * database with the seconds a value stays valid and its description. The store takes the group
 * from createTags and keeps each value with its own type, so neither is held here.
 */
package com.norsavia.common;

import java.io.Serializable;

public class TagInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final int validPeriodSecs;
	private final String description;

	public TagInfo(String group, String name, byte valueType, int validPeriodSecs) {
		this(group, name, valueType, validPeriodSecs, "");
	}

	public TagInfo(String group, String name, byte valueType, int validPeriodSecs, String description) {
		this.name = name;
		this.validPeriodSecs = validPeriodSecs;
		this.description = description;
	}

	public String getName() { return name; }
	public int getValidPeriodSecs() { return validPeriodSecs; }
	public String getDescription() { return description; }
}
