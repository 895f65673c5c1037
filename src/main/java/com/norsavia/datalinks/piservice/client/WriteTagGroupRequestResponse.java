/*
 * Encodes a request to write values to a named tag group and decodes the per-tag outcome of the
 * reply. The request carries the group name, a 16-bit tag count, then each tag's name, a type byte
 * and a double or string value. The reply starts with an overall status byte, followed by either
 * per-tag flags or one error message. The getters rely on deserializeResponse having run first.
 */
package com.norsavia.datalinks.piservice.client;

import java.io.IOException;

public class WriteTagGroupRequestResponse extends RequestResponse
{
	String groupName;
	String tagNames[];
	/**
	 * The arrays are parallel by index, so tagValues[i] must be a Double wherever tagValueTypes[i]
	 * is 0, or the cast in serializeRequest throws.
	 */
	byte tagValueTypes[]; // 0=Double, otherwise String
	Object tagValues[]; // Double or String
	boolean writeSuccess[];
	String writeErrors[];
	
	public WriteTagGroupRequestResponse(String groupName, String tagNames[],
			byte tagValueTypes[], Object tagValues[])
	{
		this.groupName = groupName;
		this.tagNames = tagNames;
		this.tagValueTypes = tagValueTypes;
		this.tagValues = tagValues;
	}

	public byte[] serializeRequest() throws IOException
	{
		BinaryOutputStream outStream = new BinaryOutputStream();
		
		outStream.writeString(groupName);
		int numTags = tagNames.length;
		outStream.writeUInt16(numTags);
		
		for(int i=0; i<numTags; i++)
		{
			outStream.writeString(tagNames[i]);
			
			outStream.writeInt8(tagValueTypes[i]);
			if(tagValueTypes[i]==0)
				outStream.writeDouble((Double)tagValues[i]);
			else
				outStream.writeString((String)tagValues[i]);
		}
		
		return outStream.toBytes();
	}

	public void deserializeResponse(byte[] responseBytes) throws IOException, Exception
	{
		BinaryInputStream ins = new BinaryInputStream(responseBytes);
		success = (ins.getUInt8()!=0);
		
		if(success)
		{
			int numTags = ins.getUInt16();
			
			writeSuccess = new boolean[numTags];
			writeErrors = new String[numTags];
			
			for(int i=0; i<numTags; i++)
			{
				writeSuccess[i] = (ins.getUInt8()!=0);
				// Error text follows only failed flags, so writeErrors[i] stays null for each
				// successful tag.
				if(!writeSuccess[i])
				{
					writeErrors[i] = ins.getString();
				}
			}
		}
		else
		{
			errorMessage = ins.getString();
		}
	}
	
	public boolean[] getWriteSuccess() throws Exception
	{
		// A failed overall status is reported by throwing its error message.
		if(success)
			return writeSuccess;
		else
			throw new Exception(errorMessage);
	}
	
	public String[] getWriteErrors() throws Exception
	{
		if(success)
			return writeErrors;
		else
			throw new Exception(errorMessage);
	}
}
