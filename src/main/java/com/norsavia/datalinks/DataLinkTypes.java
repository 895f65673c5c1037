package com.norsavia.datalinks;

import com.norsavia.common.PlatformSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maintains registered link types and link settings panels.
 */
public class DataLinkTypes {

	/**
	 * File name of configuration file (in the cfg directory) listing
	 * standard links.
	 */
	private static final String STD_CFG_FILE_NAME = "stdlinks.cfg";

	/**
	 * File name of custom configuration file (in the cfg directory) listing
	 * custom links.
	 */
	private static final String CUSTOM_CFG_FILE_NAME = "customlinks.cfg";

	// HashMap doesn't adequately maintain order so use a list to keep track of link type names.
	// We need to remember order and we need to be able to find in constant time, so
	// have a list and a hashmap for both names and panels.
	private static final HashMap<String,String> registeredLinkTypes = new HashMap<>();
	/**
	 * A name registered twice appears twice in linkTypeNames, while the maps keep only the last
	 * class names.
	 */
	private static final HashMap<String,String> registeredLinkSettingsPanelTypes = new HashMap<>();
	private static final ArrayList<String> linkTypeNames = new ArrayList<>();
	
	static {

		// Build standard list of links, if not already exists.
		File stdLinkCfg = new File(PlatformSettings.GetCfgDirectory(),STD_CFG_FILE_NAME);
		// The standard file is only created when missing; an existing file is never rewritten
		// here.
		if ( ! stdLinkCfg.exists() ) {
			try {
				createStdLinkConfigFile();
			}
			catch ( IOException ex ) {
				ex.printStackTrace(System.err);
			}
		}
		
		// Load standard link configuration 
		loadLinkConfig(stdLinkCfg);
		
		// Load customer link configuration if any.
		File customLinkCfg = new File(PlatformSettings.GetCfgDirectory(), CUSTOM_CFG_FILE_NAME);
		// Loaded after the standard file, so a custom entry with a standard name replaces that
		// name's classes in the maps.
		if ( customLinkCfg.exists() )
			loadLinkConfig(customLinkCfg);
	}

	/**
	 * Gets an array of all of the registered link type names.
	 * This string can be used to find the link type when the 
	 * appropriate link is needed.
	 * 
	 * @return link type names.
	 */
	public static String[] getLinkTypeNames() {
		// Returns a new array in registration order, including duplicates.
		return linkTypeNames.toArray(new String[linkTypeNames.size()]);
	}

	/**
	 * Registers a link. Keeps track of a link name and a reference to a class that instantiates
	 * the data link.
	 * 
	 * @param name Name of link.  Should be unique and is the visible name of the link.
	 * @param linkConfigClassName Name of class reference that gives settings of link configuration.
	 * @param settingsPanelClassName Name of component class used to display link data in the admin tool.
	 */
	public static void registerLinkType(String name, String linkConfigClassName, String settingsPanelClassName) {
		linkTypeNames.add(name);
		registeredLinkTypes.put(name, linkConfigClassName);
		// An empty panel class name registers no panel; a null one throws NullPointerException.
		if ( ! settingsPanelClassName.equals("") )
			registeredLinkSettingsPanelTypes.put(name, settingsPanelClassName);
	}

	/**
	 * Gets a type of a link given a data link type name.
	 * The value returned can be used to instaniate a link
	 * given the name.
	 * @param typeName Link type name.
	 * @return full class name of link.
	 */
	public static String getLinkConfigClassName(String typeName) {
		return registeredLinkTypes.get(typeName);
	}

	/**
	 * Gets settings panel class name given a link type name.
	 * @param typeName Link type name.
	 * @return full class name of class.
	 */
	public static String getLinkSettingsPanelClassName(String typeName){
		// Null when the type is unknown or has no settings panel.
		if ( registeredLinkSettingsPanelTypes.containsKey(typeName))
			return registeredLinkSettingsPanelTypes.get(typeName);
		else
			return null;	
	}

	/**
	 * Creates configuration file with standard links in it.
	 * @throws IOException or error creating file.
	 */
	private static void createStdLinkConfigFile() throws IOException {

		File cfgFile = new File(PlatformSettings.GetCfgDirectory(), STD_CFG_FILE_NAME);

		try ( BufferedWriter writer = new BufferedWriter(new FileWriter(cfgFile)) ) {

			writer.write("# Griffin standard links are listed in this file");
			writer.newLine();
			writer.write("# Add custom links to " + CUSTOM_CFG_FILE_NAME);
			writer.newLine();
			writer.write("# This file gets overwriten when the software is updated.");
			writer.newLine();
			writer.write("OPC|com.norsavia.datalinks.opc.OPCLinkConfig" +
					"|com.norsavia.datalinks.opc.OPCLinkCommonSettingsPanel");
			writer.newLine();
			writer.write("OPC UA|com.norsavia.datalinks.opcua.OPCUALinkConfig");
			writer.newLine();
			writer.write("ModbusTCP|com.norsavia.datalinks.modbustcp.ModbusTcpLinkConfig");
			writer.newLine();
			writer.write("Modbus Slave Hub|com.norsavia.datalinks.modbustcpslave.ModbusSlaveServerConfig");
			writer.newLine();
			writer.write("WebSocket-JSON|com.norsavia.datalinks.websocket.WebSocketLinkConfig");
			writer.newLine();
			writer.write("MQTT|com.norsavia.datalinks.mqtt.MqttSubscriberLinkConfig");
			writer.newLine();
			writer.write("IEC61850|com.norsavia.datalinks.iec61850.IEC61850LinkConfig");
			writer.newLine();
			writer.write("PI (AF Client)|com.norsavia.datalinks.piservice.PILinkConfig");
			writer.newLine();
			writer.write("File|com.norsavia.datalinks.filein.FileInConfig");
			writer.newLine();
			writer.write("OPC Link Monitor|com.norsavia.datalinks.opc.OPCBackupLinkConfig");
			writer.newLine();
			writer.write("Web Data (REST API)|com.norsavia.datalinks.webdata.WebDataLinkConfig");
			writer.newLine();
			writer.write("IotaWatt|com.norsavia.datalinks.iotawatt.IotaWattDataLinkConfig");
			writer.newLine();
		}
	}

	
	/**
	 * Loads configuration from a file.  
	 * 
	 * @param cfgFile configuration file to load.
	 */
	private static void loadLinkConfig(File cfgFile) {
		
		if ( cfgFile.exists() ) {

			try ( BufferedReader reader = new BufferedReader(new FileReader(cfgFile)) ) {
				String line;

				while ( (line = reader.readLine()) != null ) {

					// Trim and see if has meaningful chars.
					if ( line.trim().equals("") || line.trim().startsWith("#"))
						continue;

					// Line format is name|configClass|optionalPanelClass. Lines with fewer than
					// two fields are skipped without notice.
					String[] tokens = line.split("\\|");
					if ( tokens.length > 1 ) {
						String name = tokens[0];
						String className = tokens[1];
						String settingsClassName = "";
						if ( tokens.length > 2 )
							settingsClassName = tokens[2].trim();
						else if ( name.equals("OPC") )
							settingsClassName = "com.norsavia.datalinks.opc.OPCLinkCommonSettingsPanel";

						// Blankness is tested on trimmed values, but name and className are stored
						// untrimmed, so surrounding spaces become part of the lookup key.
						if ( name.trim().length() > 0 && className.trim().length() > 0 )
							DataLinkTypes.registerLinkType(name,  className, settingsClassName);
					}
				}
			}
			catch ( IOException ex ) {
				// Entries read before the error stay registered.
				ex.printStackTrace(System.err);
			}
		}	
	}
}
