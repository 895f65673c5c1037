/*
 * Stand-in for the process manager's application record
 * (com.norsavia.processmanager.server.ApplicationInfo): a link file and its status.
 */
package com.norsavia.processmanager.server;

public class ApplicationInfo {

	public static final int STATUS_STOPPED = 0;
	public static final int STATUS_RUNNING = 2;

	private final String appPath;
	private final int status;

	public ApplicationInfo(String appPath, int status) {
		this.appPath = appPath;
		this.status = status;
	}

	public String getAppPath() { return appPath; }
	/** 2 when running. */
	public int getStatus() { return status; }
}
