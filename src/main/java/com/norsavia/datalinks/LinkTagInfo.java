/*
 * Holds the settings for one link tag: the name used on the link, a variable name, optional range
 * and delta limits, a description, opaque link-specific data and a value type. Constructors chain
 * down to the four-argument one, which runs the variable name through
 * TextUtils.ToAlphaNumericAndUnderscore. Omitted limits become the full double range, and an
 * omitted variable name reuses the tag name. Equality and hashing use only the tag name and
 * variable name.
 */
package com.norsavia.datalinks;

import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.Objects;

public class LinkTagInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
		
	public LinkTagInfo() {}
	
	public LinkTagInfo(String linkTagName) {
		this(linkTagName, -Double.MAX_VALUE, Double.MAX_VALUE);
	}
	
	public LinkTagInfo(String linkTagName, String variableName) {
		this(linkTagName, variableName, -Double.MAX_VALUE, Double.MAX_VALUE);
	}
	
	public LinkTagInfo(String linkTagName, double minValue, double maxValue) {
		this(linkTagName, linkTagName, minValue, maxValue);
	}

	public LinkTagInfo(String linkTagName, String variableName, double minValue, double maxValue) {
		this.linkTagName = linkTagName;
		// Only this constructor transforms the variable name; setVariableName stores its argument
		// unchanged, and equals sees whichever form was stored.
		this.variableName = TextUtils.ToAlphaNumericAndUnderscore(variableName);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.invalid = false;
	}
	
	protected String linkTagName = "";
	public String getLinkTagName() { 
		// A null name, left by setLinkTagName(null), is replaced here with an empty string and
		// kept.
		if (linkTagName == null)  linkTagName = "";
		return linkTagName; 
	}
	public void setLinkTagName(String val) { linkTagName = val; }
	
	protected boolean enableRangeCheck;
	public boolean isEnableRangeCheck() { return enableRangeCheck; }
	public void setEnableRangeCheck(boolean val) { enableRangeCheck = val; }
	
	protected boolean enableDeltaCheck;
	public boolean isEnableDeltaCheck() { return enableDeltaCheck; }
	public void setEnableDeltaCheck(boolean val) { enableDeltaCheck = val; }
	
	protected double minValue = -Double.MAX_VALUE;
	public double getMinValue() { return minValue; }
	public void setMinValue(double val) { minValue = val; }
	
	protected double maxValue = Double.MAX_VALUE;
	public double getMaxValue() { return maxValue; }
	public void setMaxValue(double val) { maxValue = val; }
	
	protected double maxDelta = 0;
	public double getMaxDelta() { return maxDelta; }
	/**
	 * Stored as a magnitude, so setMaxDelta(-2.5) keeps 2.5.
	 */
	public void setMaxDelta(double val) { maxDelta = Math.abs(val); }
	
	protected String variableName;
	public String getVariableName() { 
		// The no-argument constructor leaves this null; the first read stores an empty string.
		if (variableName == null)  variableName = "";
		return variableName; 
	}
	public void setVariableName(String val) { 
		variableName = val;
	}
	
	protected String description;
	public String getDescription() {
		// Unlike the getters above, null is mapped to an empty string without being stored.
		if (description == null) return "";
		return description; 
	}
	public void setDescription(String val) { 
		// Blank input is stored as null and other input is trimmed, so " pump " becomes "pump".
		description = (val == null || val.trim().isEmpty()) ? null : val.trim();
	}
	
	protected Serializable linkConfigData;
	public Serializable getLinkConfigData() { return linkConfigData; }
	public void setLinkConfigData(Serializable val) { linkConfigData = val; }
	
	/**
	 * Transient, so it is not serialized and reads false on a deserialized copy.
	 */
	protected transient boolean invalid;
	public boolean isInvalid() { return invalid; }
	public void setInvalid(boolean val) { invalid = val; }

	/**
	 * Optional value type the value read for this tag should be interpreted as.
	 * 0 (the default) means no declared type.
	 */
	private byte valueType = 0;
	public byte getValueType() { return valueType; }
	public void setValueType(byte val) { valueType = val; }
	
	@Override
	public boolean equals(Object obj) {
		// Raw fields are compared, so a null name and an empty name differ until a getter has
		// replaced the null; limits and other settings are ignored.
		if (obj == null || !(obj instanceof LinkTagInfo)) return false;
		return Objects.equals(((LinkTagInfo)obj).linkTagName, this.linkTagName) && 
				Objects.equals(((LinkTagInfo)obj).variableName, this.variableName);
	}
	
	@Override
	public int hashCode() {
		// Built from the same two fields as equals so equal objects hash alike; a null field adds
		// 0.
		int hash = 5;
		hash = 17 * hash + (this.linkTagName != null ? this.linkTagName.hashCode() : 0);
		hash = 17 * hash + (this.variableName != null ? this.variableName.hashCode() : 0);
		return hash;
	}
	
	@Override
	public String toString() {
		return this.linkTagName;
	}

}
