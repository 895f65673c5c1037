/*
 * Stand-in for the platform's settings (com.norsavia.common.PlatformSettings): the platform home
 * folder and the naming of link files. The home folder is the system property "griffin.home",
 * or the working directory; cfg/, lib/, runtime/ and links/ are made under it when asked for.
 * A link is stored as NAME.link (Java serialization) and NAME.linkj (JSON).
 */
package com.norsavia.common;

import java.io.File;

public class PlatformSettings {

	public static final String HOME_PROPERTY = "griffin.home";
	private static final String LINK_EXTENSION = ".link";
	private static final String JSON_LINK_EXTENSION = ".linkj";

	public static File GetHomeDirectory() {
		return new File(System.getProperty(HOME_PROPERTY, System.getProperty("user.dir")));
	}

	private static File GetDirectory(String name) {
		File dir = new File(GetHomeDirectory(), name);
		dir.mkdirs();
		return dir;
	}

	public static File GetCfgDirectory() { return GetDirectory("cfg"); }
	public static File GetLibDirectory() { return GetDirectory("lib"); }
	public static File GetRuntimeDirectory() { return GetDirectory("runtime"); }
	/** The folder that holds the link files. */
	public static File GetLinkDirectory() { return GetDirectory("links"); }

	/** Told by the name only. */
	public static boolean IsJsonDataLinkFile(File file) {
		return file.getName().toLowerCase().endsWith(JSON_LINK_EXTENSION);
	}

	/** The file of the same base name with the JSON or the serialized extension. */
	public static File GetLinkVariant(File file, boolean json) {
		String name = file.getName();
		String lower = name.toLowerCase();
		if (lower.endsWith(JSON_LINK_EXTENSION))
			name = name.substring(0, name.length() - JSON_LINK_EXTENSION.length());
		else if (lower.endsWith(LINK_EXTENSION))
			name = name.substring(0, name.length() - LINK_EXTENSION.length());
		return new File(file.getParentFile(), name + (json ? JSON_LINK_EXTENSION : LINK_EXTENSION));
	}

	public static boolean DataLinkFileExists(File file) {
		return file.exists() || GetLinkVariant(file, false).exists() || GetLinkVariant(file, true).exists();
	}

	/** The file itself when it exists, else an existing variant of it. */
	public static File ResolveLinkFileToLoad(File file) {
		if (file.exists())
			return file;
		for (boolean json : new boolean[] { false, true }) {
			File variant = GetLinkVariant(file, json);
			if (variant.exists())
				return variant;
		}
		return file;
	}

	/** Written first and then moved over the target. */
	public static File GetTempWriteFile(File target) {
		return new File(target.getAbsoluteFile().getParentFile(), target.getName() + ".tmp");
	}

	/** The link's name: the file name up to its first dot (a leading dot is kept). */
	public static String GetCanonicalLinkFileName(File file) {
		String name = file.getName();
		return name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
	}

	public static File GetDataLinkFileFromName(String linkName) {
		return ResolveLinkFileToLoad(new File(GetLinkDirectory(), linkName + LINK_EXTENSION));
	}

	public static String GetDataLinkNameFromFile(File file) {
		return GetCanonicalLinkFileName(file);
	}
}
