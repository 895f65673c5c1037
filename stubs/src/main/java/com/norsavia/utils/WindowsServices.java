/*
 * Stand-in for the platform's service control (com.norsavia.utils.WindowsServices). The machine's
 * service manager is a host program: this runs its command ("systemctl" unless the system property
 * griffin.serviceCommand names another) as "<command> stop|start <service>" and throws when it
 * fails.
 */
package com.norsavia.utils;

import java.io.IOException;

public class WindowsServices {

	public static void stopService(String service) throws IOException, InterruptedException {
		run("stop", service);
	}

	public static void startService(String service) throws IOException, InterruptedException {
		run("start", service);
	}

	private static void run(String action, String service) throws IOException, InterruptedException {
		String command = System.getProperty("griffin.serviceCommand", "systemctl");
		Process process = new ProcessBuilder(command, action, service).inheritIO().start();
		int exitCode = process.waitFor();
		if (exitCode != 0)
			throw new IOException(command + " " + action + " " + service + " failed with exit code " + exitCode);
	}
}
