package com.norsavia.datalinks;

import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.serialization.LinkJson;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JFrame;

/**
 * Configuration of one data link: read and write tag lists, cycle intervals, frozen and failed
 * link checks, and how the link is saved to disk.
 */
public interface IDataLinkConfig {

	/** Tag catalog browser is not supported; the operator enters link tag names manually. */
	public static final int TAG_BROWSE_NONE = 0;
	/** A tree-style browser ({@link ITagBrowser}) is provided by the tag browser dialogs. */
	public static final int TAG_BROWSE_TREE = 1;
	/** Tags are looked up through {@link #browseTags}. */
	public static final int TAG_BROWSE_SEARCH = 2;
	/** The editor renders its own catalog-configuration dialog. */
	public static final int TAG_BROWSE_CONFIG = 3;

	public String getDescription();
	public IDataLink getLink();
	
	public IDataLinkEditor getLinkSpecificEditor();
	
	public ITagBrowser getReadTagBrowserDialog(JFrame parent, LinkTagInfo[] tags);
	public ITagBrowser getWriteTagBrowserDialog(JFrame parent, LinkTagInfo[] tags);

	
	/**
	 * How a self-contained editor's tag-browse button is presented. Defaults to
	 * {@link #TAG_BROWSE_NONE} so link types without a tag catalog need no extra work.
	 * <ul>
	 *   <li>{@link #TAG_BROWSE_TREE}   - {@code getReadTagBrowserDialog} returns an {@link ITagBrowser}.</li>
	 *   <li>{@link #TAG_BROWSE_SEARCH} - {@link #browseTags} runs a scoped search.</li>
	 *   <li>{@link #TAG_BROWSE_CONFIG} - the editor renders its own catalog-configuration dialog.</li>
	 *   <li>{@link #TAG_BROWSE_NONE}   - this link type has no tag catalog
	 *       ({@link #getTagBrowseHelp()}); the operator enters tag names manually.</li>
	 * </ul>
	 */
	public default int getTagBrowseMode() {
		return TAG_BROWSE_NONE;
	}

	/** The hint shown when {@link #getTagBrowseMode()} is {@link #TAG_BROWSE_NONE}. */
	public default String getTagBrowseHelp() {
		return "This link type has no tag catalog to browse. Enter the link tag names the device uses (see the link type documentation).";
	}

	/**
	 * Incremental browse, used with {@link #TAG_BROWSE_SEARCH}. Unsupported by default.
	 * @param parentPath tree node to browse under
	 * @param filter text to match names against
	 * @param limit max nodes to return
	 */
	public default LinkBrowseNode[] browseTags(String parentPath, String filter, int limit) throws Exception {
		// The exception carries the help text, so a caller can show the same hint as in
		// TAG_BROWSE_NONE mode. Link types that return TAG_BROWSE_SEARCH must override this.
		throw new UnsupportedOperationException(getTagBrowseHelp());
	}

	/**
	 * Close any open protocol connections. Default implementation is a no-op.
	 */
	public default void closeConnections() { }

	public boolean isUseSynchronousWrite();
	public String getReadTagsGroupName();
	public String getWriteTagsGroupName();
	public String getWriteSyncTagName();
	public int getReadInterval();

	public void setReadInterval(int val);
	public int getWriteInterval();
	public void setWriteInterval(int val);
	public boolean isSaveToHistoricalDb();
	public void setSaveToHistoricalDb(boolean val);
	public String getHistoricalDbBucket();
	public void setHistoricalDbBucket(String val);
	public LinkTagInfo[] getReadTags();
	public void setReadTags(LinkTagInfo[] val);
	public LinkTagInfo[] getWriteTags();
	public void setWriteTags(LinkTagInfo[] val);
	public boolean isLogWrites();
	public void setLogWrites(boolean val);
	public String getLogWritesFileName();
	public void setLogWritesFileName(String val);

	public void validate() throws Exception;

	public LinkTagInfo[] createReadTagInfo(String[] tagNames, String[] varNames) throws Exception;
	public LinkTagInfo[] createWriteTagInfo(String[] tagNames, String[] varNames) throws Exception;

	public void setReadTagsGroupName(String val);
	public void setWriteTagsGroupName(String val);
	public void setWriteSyncTagName(String val);
	public void setUseSynchronousWrite(boolean val);
	
	/**
	 * Writes the binary variant; saveLinkFiles passes it a temp file, not the final path.
	 */
	public void save(File cfgFile) throws Exception;
	
	public default void saveJson(File cfgFile) throws Exception {
		// The stream is opened before anything is written, so if setLinkName or LinkJson.save
		// throws, cfgFile is left empty or partial.
		try (FileOutputStream outStream = new FileOutputStream(cfgFile)) {
			// Sets the link name on this config from the file passed in, before serializing, so
			// the JSON holds that name.
			setLinkName(PlatformSettings.GetCanonicalLinkFileName(cfgFile));
			LinkJson.save(this, outStream);
		}
	}

	/**
	 * Writes both link files for one link: the binary variant and the JSON variant.
	 * Each file is written to a temp file and moved into place, so a crash mid-write leaves the
	 * previous version intact rather than a truncated link.
	 */
	public default void saveLinkFiles(File linkFile) throws Exception {
		File binFile = PlatformSettings.GetLinkVariant(linkFile, false);
		File jsonFile = PlatformSettings.GetLinkVariant(linkFile, true);
		File bin = PlatformSettings.GetTempWriteFile(binFile);
		// Both temp files are fully written before either move, so if either save throws, neither
		// existing link file is touched.
		save(bin);
		File json = PlatformSettings.GetTempWriteFile(jsonFile);
		saveJson(json);
		// REPLACE_EXISTING is needed because the link file usually exists already; without it the
		// move throws. The two moves are separate steps: if the second one fails, the binary file
		// is new while the JSON file is still old.
		Files.move(bin.toPath(), binFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.move(json.toPath(), jsonFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	
	public boolean hasReadConfig();
	public boolean hasWriteConfig();
	
	public boolean isCheckFrozenTags();
	public void setCheckFrozenTags(boolean val);
	
	public String getFrozenTagsToCheck();
	public void setFrozenTagsToCheck(String val);
	
	public int getNumCyclesToCheckFrozen();
	public void setNumCyclesToCheckFrozen(int val);
	
	public String getFrozenStatusTag();
	public void setFrozenStatusTag(String val);
	
	public boolean isRestartOnFrozenTags();
	public void setRestartOnFrozenTags(boolean val);
	
	public boolean isCheckFailedLink();
	public void setCheckFailedLink(boolean val);
	
	public int getNumCyclesToCheckFailed();
	public void setNumCyclesToCheckFailed(int val);
	
	public boolean isRestartOnFailedLink();
	public void setRestartOnFailedLink(boolean val);
	
	public boolean isRestartServicesOnFailedLink();
	public void setRestartServicesOnFailedLink(boolean val);
	
	public String[] getServicesToRestartOnFailedLink();
	public void setServicesToRestartOnFailedLink(String[] val);
	
	public boolean isEnableDebug();
	public void setEnableDebug(boolean val);
	
	public String getLinkName();
	public void setLinkName(String val);
	
	/**
	 * The data value types this link can return on the read path. Link configs whose read
	 * path can return richer values should override this and return the supported types.
	 */
	public default int[] getSupportedDataValueTypes() {
		// 0 is the value LinkTagInfo uses for "no declared type".
		return new int[] { 0 };
	}

	/**
	 * Maximum age (seconds) of a cached value before it is considered stale.
	 *
	 * Default: 2x the read interval (i.e. one scheduled read can be missed without the data going stale).
	 */
	public default int getReadValuesValidPeriodSeconds() {
		// A read interval of 30 gives a valid period of 60.
		return getReadInterval() * 2;
	}

	/**
	 * With this default, a value set here is dropped and the getter keeps deriving the period from
	 * the read interval.
	 */
	public default void setReadValuesValidPeriodSeconds(int val) {
		// no-op default; link configs that can persist this may override
	}

	/**
	 * If true, data is written to the link only when its content has changed
	 * since the last write. Default false.
	 */
	public default boolean isWriteOnlyIfValueChanged() {
		return false;
	}

	/**
	 * With this default, the getter always returns false whatever is set.
	 */
	public default void setWriteOnlyIfValueChanged(boolean val) {
		// no-op default
	}

	/**
	 * Capability flags. By default everything is supported.
	 */
	public default boolean isSupportsRead() {
		// A read-only or write-only link type must override the flag that does not apply to it.
		return true;
	}

	public default boolean isSupportsWrite() {
		return true;
	}

	public default boolean isSupportsSyncRead() {
		return true;
	}

	public default boolean isSupportsSyncWrite() {
		return true;
	}

}
