package com.norsavia.datalinks;

import java.io.Serializable;

/**
 * One node returned by a link type's tag-catalog browse scan (see {@link IDataLinkConfig#browseTags}).
 * Folders and tags are both represented so a tree can be built.
 */
public final class LinkBrowseNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String path;       // full path
	private final String name;       // leaf name
	private final boolean folder;
	private final boolean tag;       // true if this node is declared as a tag
	/**
	 * Always -1 for nodes built by folder(); tag() stores the caller's value as given.
	 */
	private final byte valueType;    // -1 on folders
	private final String dataType;   // human datatype string (may be null)
	private final String description;
	private final String displayName;

	public LinkBrowseNode(String path, String name, boolean folder, boolean tag, byte valueType,
			String dataType, String description) {
		this(path, name, folder, tag, valueType, dataType, description, null);
	}

	public LinkBrowseNode(String path, String name, boolean folder, boolean tag, byte valueType,
			String dataType, String description, String displayName) {
		this.path = path;
		this.name = name;
		this.folder = folder;
		this.tag = tag;
		this.valueType = valueType;
		this.dataType = dataType;
		this.description = description;
		this.displayName = displayName;
	}

	public static LinkBrowseNode folder(String path, String name) {
		return new LinkBrowseNode(path, name, true, false, (byte) -1, null, null);
	}

	public static LinkBrowseNode tag(String path, String name, byte valueType, String dataType) {
		return new LinkBrowseNode(path, name, false, true, valueType, dataType, null);
	}

	/** Case-insensitive substring filter match; a blank filter matches everything. */
	public static boolean matches(String name, String filter) {
		// Only the filter is trimmed, not the name. A null name never matches a non-blank filter.
		// Example: filter " Temp " matches "tank_temperature".
		if (filter == null || filter.trim().isEmpty()) return true;
		return name != null && name.toLowerCase().contains(filter.trim().toLowerCase());
	}

	/** True once {@code count} has reached a positive {@code limit}; {@code limit <= 0} means unlimited. */
	public static boolean reachedLimit(int count, int limit) {
		// Example: limit 100 with count 100 gives true. Limit 0 never stops the scan.
		return limit > 0 && count >= limit;
	}

	public String getPath() { return path; }
	public String getName() { return name; }
	public boolean isFolder() { return folder; }
	public boolean isTag() { return tag; }
	public byte getValueType() { return valueType; }
	public String getDataType() { return dataType; }
	public String getDescription() { return description; }
	public String getDisplayName() { return displayName; }

	@Override
	public String toString() {
		// String rendering shows the full path, not the leaf name.
		return path;
	}

}
