/*
 * Stand-in for the platform's log set-up (com.norsavia.utils.LogInitializer): log4j writes to the
 * console and to logs/<logName>.log under the platform home, keeping maxBackups rolled files.
 */
package com.norsavia.utils;

import com.norsavia.common.PlatformSettings;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public class LogInitializer {

	private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss} %-5level %c - %msg%n";

	public static void initalizeLog(String logName, int maxBackups) {
		String logFile = new File(new File(PlatformSettings.GetHomeDirectory(), "logs"), logName + ".log").getPath();
		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
		builder.add(builder.newAppender("console", "Console")
				.add(builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN)));
		builder.add(builder.newAppender("file", "RollingFile")
				.addAttribute("fileName", logFile)
				.addAttribute("filePattern", logFile + ".%i")
				.add(builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN))
				.addComponent(builder.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", "10MB"))
				.addComponent(builder.newComponent("DefaultRolloverStrategy").addAttribute("max", maxBackups)));
		builder.add(builder.newRootLogger(Level.INFO)
				.add(builder.newAppenderRef("console")).add(builder.newAppenderRef("file")));
		Configurator.reconfigure(builder.build());
	}
}
