/*
 * Stand-in for the platform's process manager client
 * (com.norsavia.processmanager.client.ProcessManagerInterface). The process manager is a server
 * that starts and stops the link processes; it cannot be had, so this lists the link files of the
 * platform's link folder as the applications and only keeps each one's status: started links
 * count as running until they are shut down. No process is started or stopped.
 */
package com.norsavia.processmanager.client;

import com.norsavia.common.PlatformSettings;
import com.norsavia.processmanager.server.ApplicationInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessManagerInterface {

	private static final Map<String, Integer> STATUS = new ConcurrentHashMap<>();

	/** Every application type lists the same link files. */
	public ProcessManagerInterface(String appType) {
	}

	private static String key(File linkFile) {
		return PlatformSettings.GetDataLinkNameFromFile(linkFile);
	}

	private static ApplicationInfo info(File linkFile) {
		return new ApplicationInfo(linkFile.getAbsolutePath(), STATUS.getOrDefault(key(linkFile), ApplicationInfo.STATUS_STOPPED));
	}

	/** The link files of the link folder, one per link (the serialized variant where both exist). */
	public static ApplicationInfo[] getApplications(String appType) {
		ArrayList<ApplicationInfo> apps = new ArrayList<>();
		File[] files = PlatformSettings.GetLinkDirectory().listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName().toLowerCase();
				boolean json = name.endsWith(".linkj");
				if (name.endsWith(".link") || (json && !PlatformSettings.GetLinkVariant(file, false).exists()))
					apps.add(info(file));
			}
		}
		return apps.toArray(new ApplicationInfo[0]);
	}

	public ApplicationInfo getApplication(File linkFile) {
		return info(linkFile);
	}

	public void startApplication(File linkFile) {
		STATUS.put(key(linkFile), ApplicationInfo.STATUS_RUNNING);
	}

	public void shutdownApplication(File linkFile) {
		STATUS.put(key(linkFile), ApplicationInfo.STATUS_STOPPED);
	}
}
