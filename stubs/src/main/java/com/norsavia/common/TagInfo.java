/*
 * Stand-in for the platform's tag definition (com.norsavia.common.TagInfo): a tag of the in-memory
 * database with its group, value type and the seconds a value stays valid.
 */
package com.norsavia.common;

import java.io.Serializable;

public class TagInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String group;
	private final String name;
	private final byte valueType;
	private final int validPeriodSecs;
	private final String description;

	public TagInfo(String group, String name, byte valueType, int validPeriodSecs) {
		this(group, name, valueType, validPeriodSecs, "");
	}

	public TagInfo(String group, String name, byte valueType, int validPeriodSecs, String description) {
		this.group = group;
		this.name = name;
		this.valueType = valueType;
		this.validPeriodSecs = validPeriodSecs;
		this.description = description;
	}

	public String getGroup() { return group; }
	public String getName() { return name; }
	public byte getValueType() { return valueType; }
	public int getValidPeriodSecs() { return validPeriodSecs; }
	public String getDescription() { return description; }
}
