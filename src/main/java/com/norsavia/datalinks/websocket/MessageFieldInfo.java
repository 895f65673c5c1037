package com.norsavia.datalinks.websocket;

import java.io.Serializable;

public class MessageFieldInfo implements Serializable, Cloneable
{
	//Serialization ID
	private static final long serialVersionUID = 1L;

	@Override
	protected MessageFieldInfo clone() throws CloneNotSupportedException
	{
		// A shallow copy is enough because the fields are an immutable String and an int.
		return (MessageFieldInfo) super.clone();
	}
	
	private String fieldPath = "";

	/**
	 * A JSON path to a field.
	 * @return the field path
	 */
	public String getFieldPath()
	{
		return fieldPath;
	}

	public void setFieldPath(String fieldPath)
	{
		this.fieldPath = fieldPath;
	}

	/**
	 * Codes 0 to 3 mean single value, value array, string and string list; WebSocketLink reads no
	 * other code.
	 */
	private int dataType = 0;
	
	/**
	 * Data type code of the field.
	 * @return the data type code
	 */
	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}
}
