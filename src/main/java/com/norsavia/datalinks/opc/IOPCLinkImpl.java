/*
 * Declares the calls an OPC link implementation provides: set up from a config and logger, read
 * and write arrays of tags, close, and optionally restart.
 */
package com.norsavia.datalinks.opc;

import com.norsavia.common.Data;
import com.norsavia.datalinks.LinkTagInfo;

import java.util.HashMap;

import org.apache.logging.log4j.Logger;

public interface IOPCLinkImpl
{
	void initLink(OPCLinkConfig linkConfig, Logger logger);
	Data[] opcRead(LinkTagInfo[] tags) throws Exception;
	HashMap<String, Data> opcWrite(LinkTagInfo[] tags, Data[] data) throws Exception;
	void closeLink();
	default public boolean restartLink() { return false;}
}
