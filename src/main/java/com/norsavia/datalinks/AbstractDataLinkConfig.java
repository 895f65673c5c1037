/*
 * Holds the settings shared by data link configurations (read and write tag lists, intervals,
 * group names, write logging, historical storage, and frozen-tag and failed-link monitoring) and
 * stores them on disk. save writes the object with Java serialization after stamping linkName from
 * the target file. load resolves which file to read, picks JSON or Java deserialization by file
 * type, and on a read failure retries the variant in the other format when it exists. Several
 * getters replace a null field with its default on read, so callers get an empty string or array
 * instead of null even after a setter was given null.
 */
package com.norsavia.datalinks;

import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.serialization.LinkJson;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.GriffinObjectInputStream;
import com.norsavia.utils.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class AbstractDataLinkConfig implements IDataLinkConfig, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	// Human-readable meaningful description of configuration
	protected String description;

	public String getDescription() {return description;}
	public void setDescription(String description) {this.description = description;}

	// Always reports a read configuration.
	public boolean hasReadConfig() {return true;}

	// Always reports a write configuration.
	public boolean hasWriteConfig() {return true;}

	protected int readInterval = 60;
	public int getReadInterval() {return readInterval;}
	public void setReadInterval(int readInterval) {this.readInterval = readInterval;}

	private boolean saveToHistoricalDb = false;
	public boolean isSaveToHistoricalDb() { return saveToHistoricalDb; }
	public void setSaveToHistoricalDb(boolean saveToHistoricalDb) { this.saveToHistoricalDb = saveToHistoricalDb; }

	private String historicalDbBucket = "";
	/**
	 * A null, whether passed to the setter or restored by deserialization, is turned into an empty
	 * string here and stored back, so later reads see the same non-null value.
	 */
	public String getHistoricalDbBucket() { if ( historicalDbBucket == null ) historicalDbBucket = ""; return historicalDbBucket; }
	public void setHistoricalDbBucket(String historicalDbBucket) { this.historicalDbBucket = historicalDbBucket; }

	protected int writeInterval = 60;
	public int getWriteInterval() {return writeInterval;}
	public void setWriteInterval(int writeInterval) {this.writeInterval = writeInterval;}

	protected boolean useSynchronousWrite = false;
	public boolean isUseSynchronousWrite() {return useSynchronousWrite;}
	public void setUseSynchronousWrite(boolean useSynchronousWrite) {this.useSynchronousWrite = useSynchronousWrite;}

	protected LinkTagInfo[] readTags = new LinkTagInfo[0];
	/**
	 * A null array is replaced by an empty one and kept, so callers can loop over the result
	 * without a null check.
	 */
	public LinkTagInfo[] getReadTags() {if ( readTags == null ) readTags = new LinkTagInfo[0]; return readTags;}
	public void setReadTags(LinkTagInfo[] readTags) {this.readTags = readTags;}
	/**
	 * Goes through getReadTags, so a null field reads as an empty array and any index then throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LinkTagInfo getReadTags(int index) {return getReadTags()[index];}
	/**
	 * Writes into the existing array without resizing, so the index must be below its current
	 * length.
	 */
	public void setReadTags(int index, LinkTagInfo newReadTags) {this.readTags[index] = newReadTags;}

	protected LinkTagInfo[] writeTags = new LinkTagInfo[0];
	protected String writeSyncTagName;

	public LinkTagInfo[] getWriteTags() {if ( writeTags == null ) writeTags = new LinkTagInfo[0]; return writeTags;}
	public void setWriteTags(LinkTagInfo[] writeTags) {this.writeTags = writeTags;}
	public LinkTagInfo getWriteTags(int index) {return getWriteTags()[index];}
	public void setWriteTags(int index, LinkTagInfo newWriteTags) {this.writeTags[index] = newWriteTags;}

	public String getWriteSyncTagName() {return writeSyncTagName;}
	public void setWriteSyncTagName(String writeSyncTagName) {this.writeSyncTagName = writeSyncTagName;}

	/**
	 * Group name that all read tags for this link are under.
	 */
	protected String readTagsGroupName = "ReadTags";
	
	/**
	 * Gets name of group that read tag data is written under.
	 * @return groupname of read data.
	 */
	public String getReadTagsGroupName() {
		if ( readTagsGroupName == null )
			readTagsGroupName = "ReadTags";
		return readTagsGroupName;
	}
	
	public void setReadTagsGroupName(String readTagsGroupName) { 
		// Only names set here pass through TextUtils.ToAlphaNumericAndUnderscore; the getter's
		// null fallback restores the default "ReadTags" directly.
		this.readTagsGroupName = TextUtils.ToAlphaNumericAndUnderscore(readTagsGroupName); 
	}

	/**
	 * Group name that all write tags for this link are under.
	 */
	protected String writeTagsGroupName = "WriteTags";
	
	/**
	 * Gets name of group that write tag data is read from.
	 * @return groupname of write data.
	 */
	public String getWriteTagsGroupName() {
		if ( writeTagsGroupName == null )
			writeTagsGroupName = "WriteTags";
		return writeTagsGroupName;
	}
	
	public void setWriteTagsGroupName(String writeTagsGroupName) { 
		// Filtered the same way as the read group name; a null field falls back to "WriteTags" in
		// the getter.
		this.writeTagsGroupName = TextUtils.ToAlphaNumericAndUnderscore(writeTagsGroupName); 
	}

	/**
	 * Log writes to file?
	 */
	protected boolean logWrites = false;

	/**
	 * log writes to file?
	 * @return flag if writes are logged.
	 */
	public boolean isLogWrites() {return logWrites;}
	public void setLogWrites(boolean logWrites) {this.logWrites = logWrites;}

	/**
	 * Write logged to this file.
	 */
	protected String logWritesFileName = "";

	/**
	 * Filename that logs to.
	 * @return log filename.
	 */
	public String getLogWritesFileName() {
		if ( logWritesFileName == null )
			logWritesFileName = "";
		return logWritesFileName;
	}

	public void setLogWritesFileName(String logWritesFileName) {this.logWritesFileName = logWritesFileName;}

	private boolean enableDebug = false;

	public boolean isEnableDebug() { return enableDebug; }

	public void setEnableDebug(boolean enableDebug) {
		this.enableDebug = enableDebug;
	}


	public void validate() throws Exception
	{
		// Reads the fields directly rather than through the getters; the check passes when either
		// array has at least one entry, so a read-only or write-only link is valid.
		if ( (readTags == null || readTags.length == 0) && (writeTags == null || writeTags.length == 0) )
			throw new Exception("No read or write tags configured.");
	}

	public LinkTagInfo[] createReadTagInfo(String[] mappedTagNames, String[] dbTagNames) throws Exception
	{
		// The result length follows mappedTagNames, so dbTagNames must be at least as long or the
		// loop throws ArrayIndexOutOfBoundsException, and extra dbTagNames entries are ignored.
		// Example: {"A","B"} with {"db1","db2","db3"} gives two entries, A with db1 and B with
		// db2.
		LinkTagInfo[] retval = new LinkTagInfo[mappedTagNames.length];
		for ( int i = 0; i < retval.length; i++ )
			retval[i] = new LinkTagInfo(mappedTagNames[i], dbTagNames[i]);
		return retval;
	}

	public LinkTagInfo[] createWriteTagInfo(String[] mappedTagNames, String[] dbTagNames) throws Exception
	{
		// Pairs names by index exactly as createReadTagInfo does, with the same length rule.
		LinkTagInfo[] retval = new LinkTagInfo[mappedTagNames.length];
		for ( int i = 0; i < retval.length; i++ )
			retval[i] = new LinkTagInfo(mappedTagNames[i], dbTagNames[i]);
		return retval;
	}

	public void save(File linkConfigFile) throws FileNotFoundException, IOException {

		// The target file is created or truncated as soon as the output stream opens, before the
		// object is written.
		try ( FileOutputStream outStream = new FileOutputStream(linkConfigFile);
			  ObjectOutputStream objStream = new ObjectOutputStream(outStream) ) {

			// Remember name of file.
			setLinkName(PlatformSettings.GetCanonicalLinkFileName(linkConfigFile));

			// The name was set just before writeObject so the serialized state carries it;
			// linkName is a plain instance field and so is part of the stream.
			objStream.writeObject(this);
		}
	}


	/**
	 * Loads a data link configuration file.
	 *
	 * JSON and Java-serialized data are both supported.  If the resolved file cannot be
	 * read, the other variant of the file is tried when it exists.
	 *
	 * @param linkConfigFile Link Configuration file to load from.
	 * @return loaded link configuration.
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public static IDataLinkConfig load(File linkConfigFile) throws FileNotFoundException, IOException, ClassNotFoundException {
		// Find the file to read and its variant in the other format.
		File readFile  = PlatformSettings.ResolveLinkFileToLoad(linkConfigFile);
		File fallback = PlatformSettings.GetLinkVariant(readFile, !PlatformSettings.IsJsonDataLinkFile(readFile));

		try {
			return loadFrom(readFile);
		} 
		catch ( IOException | ClassNotFoundException ex ) {
			// With no fallback on disk the original exception propagates unchanged. Otherwise it
			// is logged and the fallback is read, and a failure there propagates its own exception
			// with no further retry.
			if ( ! fallback.exists() )
				throw ex;
			GriffinLogger.error("Could not read data link configuration " + readFile.getName() + "; falling back to " + fallback.getName() + ".", ex);
			return loadFrom(fallback);
		}
	}


	private static IDataLinkConfig loadFrom(File linkConfigFile) throws FileNotFoundException, IOException, ClassNotFoundException {
		IDataLinkConfig config;
		// The format is chosen from the file as judged by PlatformSettings.IsJsonDataLinkFile, not
		// by inspecting its contents.
		if ( PlatformSettings.IsJsonDataLinkFile(linkConfigFile) ) {
			try ( FileInputStream inStream = new FileInputStream(linkConfigFile) ) {
				config = LinkJson.load(inStream);
			}
			// A null result becomes an IOException so that load treats it like an unreadable file
			// and may try the fallback.
			if (config == null)
				throw new IOException(linkConfigFile.getName() + " holds no data link configuration.");
		}
		else {
			try ( FileInputStream inStream = new FileInputStream(linkConfigFile);
				GriffinObjectInputStream objStream = new GriffinObjectInputStream(inStream) ) {
				// A stream whose object is not an IDataLinkConfig raises ClassCastException, which
				// load does not catch, so no fallback is tried for it.
				config = (IDataLinkConfig) objStream.readObject();
			}
		}
		// Both format paths reach here, so the name always comes from the file actually read,
		// overriding any name stored inside it; after a fallback it names the fallback file.
		config.setLinkName(PlatformSettings.GetCanonicalLinkFileName(linkConfigFile));
		return config;
	}

	private boolean checkFrozenTags = false;

	@Override
	public boolean isCheckFrozenTags() {
		return checkFrozenTags;
	}

	public void setCheckFrozenTags(boolean val) {
		checkFrozenTags = val;
	}

	private String frozenTagsToCheck = "";

	@Override
	public String getFrozenTagsToCheck() {
		if ( frozenTagsToCheck == null )
			frozenTagsToCheck = "";
		return frozenTagsToCheck;
	}

	public void setFrozenTagsToCheck(String val) {
		frozenTagsToCheck = val;
	}

	/**
	 * Defaults to 10; the setter applies no range check, so zero or negative values are stored as
	 * given.
	 */
	private int numCyclesToCheckFrozen = 10;

	@Override
	public int getNumCyclesToCheckFrozen() {
		return numCyclesToCheckFrozen;
	}

	public void setNumCyclesToCheckFrozen(int val) {
		numCyclesToCheckFrozen = val;
	}

	private String frozenStatusTag = "";

	@Override
	public String getFrozenStatusTag() {
		if ( frozenStatusTag == null )
			frozenStatusTag = "";
		return frozenStatusTag;
	}

	public void setFrozenStatusTag(String val) {
		frozenStatusTag = val;
	}

	private boolean restartOnFrozenTags = false;

	@Override
	public boolean isRestartOnFrozenTags() {
		return restartOnFrozenTags;
	}

	public void setRestartOnFrozenTags(boolean val) {
		restartOnFrozenTags = val;
	}

	private boolean checkFailedLink = false;

	@Override
	public boolean isCheckFailedLink() {
		return checkFailedLink;
	}

	public void setCheckFailedLink(boolean val) {
		checkFailedLink = val;
	}
    
	private int numCyclesToCheckFailed = 10;

	@Override
	public int getNumCyclesToCheckFailed() {
		return numCyclesToCheckFailed;
	}

	public void setNumCyclesToCheckFailed(int val) {
		numCyclesToCheckFailed = val;
	}

	private boolean restartOnFailedLink = false;

	@Override
	public boolean isRestartOnFailedLink() {
		return restartOnFailedLink;
	}

	public void setRestartOnFailedLink(boolean val) {
		restartOnFailedLink = val;
	}

	private boolean restartServicesOnFailedLink = false;

	@Override
	public boolean isRestartServicesOnFailedLink() {
		return restartServicesOnFailedLink;
	}

	public void setRestartServicesOnFailedLink(boolean val) {
		restartServicesOnFailedLink = val;
	}

	private String[] servicesToRestartOnFailedLink;

	@Override
	public String[] getServicesToRestartOnFailedLink() {
		// Returns an empty array when unset, never null; the stored array itself is returned, so
		// changes made by the caller alter this configuration.
		if ( servicesToRestartOnFailedLink == null )
			servicesToRestartOnFailedLink = new String[0];
		return servicesToRestartOnFailedLink;
	}

	public void setServicesToRestartOnFailedLink(String[] val) {
		servicesToRestartOnFailedLink = val;
	}

	/**
	 * Link name, taken from the link configuration file name.
	 */
	private String linkName;

	/**
	 * Gets name of link.
	 */
	public String getLinkName() {
		return linkName;
	}

	/**
	 * Sets name of link.
	 */
	public void setLinkName(String name) {
		// Called by save and loadFrom with the canonical name of the file involved.
		linkName = name;
	}

	private boolean writeOnlyIfValueChanged = false;

	public boolean isWriteOnlyIfValueChanged() {
		return writeOnlyIfValueChanged;
	}

	public void setWriteOnlyIfValueChanged(boolean writeOnlyIfValueChanged) {
		this.writeOnlyIfValueChanged = writeOnlyIfValueChanged;
	}
}
