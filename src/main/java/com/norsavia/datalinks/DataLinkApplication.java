/*
 * Runs one data link as a standalone process. main checks the config file argument, registers a
 * shutdown hook and sets the database client type. It then builds the application, starts the link
 * on its own thread and watches standard input for "exit". The constructor loads the
 * configuration, sets up logging named after the file, initializes the link and checks the
 * license, exiting the JVM on any failure. The static application field is shared by main, the
 * shutdown hook and shutdown.
 */
package com.norsavia.datalinks;

import com.norsavia.common.PlatformSettings;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.memdb.client.LicenseInfo;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.LogInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataLinkApplication {


	static DataLinkApplication application;
	IDataLink link;
	Logger logger;
	private Thread linkThread;

	public static void main(String[] args) {

		if (args.length < 1) {
			System.err.println("Usage: DataLinkApplication linkConfigFile");
			// Exit code 1 means no argument was given; code 2 below means the file is missing.
			System.exit(1);
		}

		// Link config file exists?
		File linkFile = new File(args[0]);
		if ( ! PlatformSettings.DataLinkFileExists(linkFile)) {
			System.err.println("File " + linkFile.getAbsolutePath() + " doesn't exists");
			System.exit(2);
		}

		Runtime.getRuntime().addShutdownHook(new Thread(()-> {
			if ( application != null && application.logger != null )
				application.logger.error("Shutting down data link.");
			shutdown();
		}));

		try {

			// Client type 1 identifies a data link.
			GriffinMemDBConnectionPool.getInstance().setClientType((byte) 1);

			// Initialize link application.
			application = new DataLinkApplication(linkFile);

			application.start();

			// Stop the link and exit when "exit" is read from standard input.
			BufferedReader reader = new BufferedReader( new InputStreamReader(System.in));
			String line;
			// If standard input ends, the loop stops and main returns, but the link thread is
			// non-daemon because it was created from main, so the JVM keeps running.
			while ( (line = reader.readLine()) != null ) {
				if ( line.trim().equalsIgnoreCase("exit")) {
					application.stop();
					// Clearing application before exit makes the shutdown hook skip stop, which
					// already ran here.
					application = null;
					Runtime.getRuntime().exit(0);
				}
			}

		} catch (final Exception ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		}
	}

	private static void shutdown(){
		if (application != null)
			application.stop();
	}

	public DataLinkApplication(File linkConfigFile) throws FileNotFoundException, IOException {

		String linkName = getAppName(linkConfigFile);

		boolean logInitialized = false;
		try {
			// Load the config file.
			IDataLinkConfig config = AbstractDataLinkConfig.load(linkConfigFile);

			// Initialize logging.
			initLogging(linkName);
			logInitialized = true;

			// Initialize link.
			link = config.getLink();
			link.setLinkName(linkName);
			if ( ! link.initialize(logger) )
				System.exit(1);
			
			// A developer license (type 3) allows only the file input data link.
			try {
				LicenseInfo license = GriffinMemDBConnectionPool.getInstance().getConnection().getLicenseInfo(); 
				if ( license.isExpired() ) {
					logger.error("License expired");
					System.exit(1);
				}
				
				if ( license.getLicenseType() == 3 ) {
					String configPkgName = config.getClass().getPackage().getName();
					if ( ! configPkgName.equals("com.norsavia.datalinks.filein") ) {
						logger.error("Developer License allows only file input data link");
						System.exit(1);
					}
				}
				
				
			}
			catch ( IOException ex ) {
				logger.error("Unable to connect to Griffin DB service");
				System.exit(1);
			}
			
			
		} 
		catch (Exception ex) {
			if ( !  logInitialized )
				initLogging(linkName);
			logger.error("Error initializing link: {}", ex.getMessage(), ex);
			System.exit(1);
		}
	}

	
	private String getAppName(File appFile)
	{
		String baseName = appFile.getName();
		// The name is cut at the first dot past position 0: "plant.v2.link" gives "plant", while
		// ".link" keeps its full name because indexOf returns 0.
		if ( baseName.indexOf(".") > 0 )
			return baseName.substring(0, baseName.indexOf("."));
		return baseName;
	}

	private void initLogging(String appName)
	{
		LogInitializer.initalizeLog("link_" + appName, 3);
		logger = LogManager.getLogger(appName);
		GriffinLogger.setAppEngineLogger(logger);
	}

	public void start() {
		try {
			linkThread = new Thread(new Runnable() {
				public void run() {
					logger.info("Data link started");
					// link.start runs on this separate thread so main stays free to read standard
					// input.
					link.start();
				}});

			linkThread.start();
		}  catch (Exception ex) {
			logger.error("Error starting link : {}",ex.getMessage(),ex); 
		}
	}

	public void stop() {
		try {
			link.stop();
			
			// The link is stopped first and its thread is then interrupted; neither call waits for
			// the thread to end.
			if ( linkThread != null )
				linkThread.interrupt();
			
			logger.info("Data link stopped");
		}	  catch (Exception ex) {
			logger.error("Error stopping link : {}", ex.getMessage(), ex); 
		}
	}
}
