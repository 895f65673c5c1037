/*
 * Watches a primary data link by polling, from the in-memory database, selected variables that the
 * primary link reads, and flags those that stay bad or unchanged for too long. initialize loads
 * the primary link's config, builds one DBVariableValue per watched variable and opens a database
 * connection. start then loops until stop sets the volatile flag, checking every checkInterval
 * seconds. When any variable is flagged, it logs them, may restart the primary link through the
 * process manager and send an alert mail, then reloads the config, which resets all counters.
 * initialize must succeed before start, because start uses the logger, connection and variable map
 * that initialize sets up.
 */
package com.norsavia.datalinks.opc;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.IDataLinkConfig;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.memdb.client.DBCallException;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.processmanager.client.ProcessManagerInterface;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.Mailer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;

public class OPCBackupLink implements IDataLink
{
	OPCLinkConfig primaryConfig;
	OPCBackupLinkConfig backupConfig;
	Logger logger;
	GriffinMemDBConnection dbClient;
	/**
	 * Group name passed to every database read, taken from the primary link's config.
	 */
	String readTagGroup;
	/**
	 * Keyed by the variable name as spelled in the backup config; holds each variable's last value
	 * and its run counters between polls.
	 */
	HashMap<String, DBVariableValue> variableInfos = new HashMap<String, DBVariableValue>();
	
	public OPCBackupLink(OPCBackupLinkConfig config)
	{
		backupConfig = config;
	}
	
	@Override
	public IDataLinkConfig getLinkConfig()
	{
		return backupConfig;
	}

	/**
	 * Any failure while loading the primary config or connecting is swallowed and shows only as a
	 * false return.
	 */
	@Override
	public boolean initialize(Logger logger)
	{
		this.logger = logger;
		
		try
		{
			loadPrimaryLinkConfig();
			
			initDB();
			
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	/**
	 * Closes any previous connection before taking a new one from the pool, so the reconnect after
	 * a failed poll in start replaces the connection rather than adding one.
	 */
	private void initDB() throws UnknownHostException, IOException
	{
		if(dbClient != null)
		{
			dbClient.close();
		}
		
		dbClient = GriffinMemDBConnectionPool.getInstance().getConnection();
	}

	/**
	 * Keeps only the watched names that match a primary read tag, ignoring case; a name listed
	 * twice ends up as one entry. The map is cleared first, so every kept variable starts a fresh
	 * run with zero counts.
	 */
	private void loadPrimaryLinkConfig() throws FileNotFoundException, IOException, ClassNotFoundException
	{
		primaryConfig = (OPCLinkConfig)AbstractDataLinkConfig.load(PlatformSettings.GetDataLinkFileFromName(backupConfig.getPrimaryLink()));
		
		LinkTagInfo[] readTags = primaryConfig.getReadTags();
		readTagGroup = primaryConfig.getReadTagsGroupName();
		
		variableInfos.clear();
		
		for(String variable : backupConfig.getVariablesToMonitor())
		{
			//only add variables that are in the primary link.
			boolean foundMatch = false;
			for(int i=0; i < readTags.length; i++)
			{
				if(variable.equalsIgnoreCase(readTags[i].getVariableName()))
				{
					variableInfos.put(variable, new DBVariableValue());
					foundMatch = true;
					break;
				}
			}
			
			if(!foundMatch)
			{
				logger.error("Variable {} not used by primary link, not monitoring it.", variable);
			}
		}
	}
	
	/**
	 * Set by stop from another thread; volatile so that the loop in start sees the change, though
	 * only at its next check after the current sleep.
	 */
	volatile boolean stopLink = false;
	@Override
	public void start()
	{
		while(true && !stopLink)
		{
			try
			{
				String[] badTags = getFrozenOrBadVariables();
				
				if(badTags.length > 0)
				{
					StringBuilder builder = new StringBuilder();
					
					builder.append("The following tags are frozen or bad. ");
					for(int i=0; i < badTags.length; i++)
					{
						builder.append("\n").append(badTags[i]);
					}
					
					logger.warn(builder.toString());
					
					if(backupConfig.isRestartLinkOnBadOrFrozenTags())
					{
						this.restartPrimaryLink();
					}
					
					if(backupConfig.isSendAlertEmail())
					{
						Mailer.Mail(backupConfig.getMailServer(), backupConfig.getMailSmtpPort(), backupConfig.isMailEnableSSL(), backupConfig.isMailEnableAuth(),
								backupConfig.getMailAuthUserName(), backupConfig.getMailAuthPassword(), backupConfig.getMailFromAddress(), backupConfig.getMailToAddresses(),
								"Link " + backupConfig.getPrimaryLink() + " failure detected", builder.toString(), null);
					}
					
					//reload the primary link config
					loadPrimaryLinkConfig();
				}
			}
			catch (Exception ex)
			{
				// A failed read or reload is logged and the connection is rebuilt; a failure there
				// is ignored and the next cycle tries again.
				logger.error(ex);
				try
				{
					initDB();
				}
				catch (Exception ex2)
				{
				}
			}
			
			try
			{
				// checkInterval is in seconds, so the default of 30 sleeps 30000 ms; an interrupt
				// during the sleep ends the loop.
				Thread.sleep(backupConfig.getCheckInterval() * 1000);
			}
			catch (Exception ex)
			{
				break;
			}
		}
	}

	/**
	 * Returns array of variable names that are frozen or bad
	 */
	private String[] getFrozenOrBadVariables() throws DBCallException
	{
		ArrayList<String> retList = new ArrayList<String>();
		
		// The loop below pairs values[i] with variableNames[i] by index, so the read's results
		// must follow the order of the names passed in.
		String[] variableNames = variableInfos.keySet().toArray(new String[variableInfos.size()]);
		
		Data[] values = dbClient.read(readTagGroup, variableNames);
		
		for(int i=0; i < variableNames.length; i++)
		{
			DBVariableValue val = variableInfos.get(variableNames[i]);
			// The counters are updated before the check, so a variable is reported on every poll
			// while its count stays above its threshold.
			val.setDBValue(values[i]);
			
			if(val.isFrozenOrBad())
			{
				retList.add(variableNames[i]);
			}
		}
		
		return retList.toArray(new String[retList.size()]);
	}

	@Override
	public void stop()
	{
		stopLink = true;
		
	}
	
	
	//Restart the primary data link through the process manager
	private void restartPrimaryLink()
	{
		logger.warn("Restarting monitored link");
		File linkConfigFile = PlatformSettings.GetDataLinkFileFromName(backupConfig.getPrimaryLink());
		
		try
		{
			ProcessManagerInterface appInterface = new ProcessManagerInterface("Griffin DataLink");
			
			appInterface.shutdownApplication(linkConfigFile);
			
			// Gives the primary link 5 seconds to shut down before starting it again.
			Thread.sleep(5000);
			
			appInterface.startApplication(linkConfigFile);
		}
		catch (Exception ex)
		{
			logger.error(ex);
			// keeps a stop's interrupt for the sleep in start(), which then ends the loop
			if(ex instanceof InterruptedException)
				Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Tracks one variable across polls: the last value read, and how many polls in a row it has
	 * been unchanged or bad.
	 */
	class DBVariableValue
	{
		Data dbValue = null;
		int frozenCount = 0;
		int badCount = 0;
		
		public DBVariableValue()
		{
			
		}
		
		/**
		 * The first value only seeds dbValue, so freezing is counted from the second read on. An
		 * equal double under the same non-bad status raises frozenCount, and a changed value
		 * resets it. A change of status leaves frozenCount as it was. Both counts stop at 10000,
		 * so they cannot overflow over a long run.
		 */
		public void setDBValue(Data val)
		{
			//status 2 marks a bad value
			if(dbValue != null &&
				dbValue.getStatus() != 2 &&
				dbValue.getStatus() == val.getStatus())
			{
				if(DoubleMath.EqualTo(dbValue.getDoubleValue(), val.getDoubleValue()))
				{
					if(frozenCount < 10000)
						frozenCount++;
				}
				else
				{
					frozenCount = 0;
				}
			}
			
			if(val.getStatus() == 2)
			{
				if(badCount < 10000)
					badCount++;
			}
			else
			{
				badCount = 0;
			}
			dbValue = new Data(val);
		}
		
		public boolean isFrozenOrBad()
		{
			// Both tests are strictly greater-than. With the default of 5, a variable is flagged
			// on its sixth bad read in a row, or on its seventh read of the same value (six equal
			// comparisons). At 30 seconds per check, that takes 150 or 180 seconds.
			return badCount > backupConfig.getNumCyclesForBad() || frozenCount > backupConfig.getNumCyclesForFrozen();
		}
	}

}
