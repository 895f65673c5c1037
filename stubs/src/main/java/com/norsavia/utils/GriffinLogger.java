/*
 * Stand-in for the platform's static log facade (com.norsavia.utils.GriffinLogger): logs through
 * the application's logger once one is set, else through a default log4j logger.
 */
package com.norsavia.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GriffinLogger {

	private static volatile Logger logger = LogManager.getLogger("Griffin");

	public static void setAppEngineLogger(Logger appLogger) { logger = appLogger; }
	public static void info(String message) { logger.info(message); }
	public static void warn(String message) { logger.warn(message); }
	public static void error(String message) { logger.error(message); }
	public static void error(String message, Throwable ex) { logger.error(message, ex); }
}
