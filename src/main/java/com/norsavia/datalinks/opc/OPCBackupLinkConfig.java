/*
 * Holds the serializable settings of a backup link: the primary link to watch, how often to check
 * it, how many polls in a row make a variable bad or frozen, which variables to watch, and whether
 * to restart the primary link and send an alert mail. getLink builds the OPCBackupLink that reads
 * these settings, and getLinkSpecificEditor builds the editor for them.
 */
package com.norsavia.datalinks.opc;

import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;

import java.io.Serializable;

import javax.swing.JFrame;

public class OPCBackupLinkConfig extends AbstractDataLinkConfig implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Name of the primary link; the link resolves it to a data link file and loads that file's
	 * config.
	 */
	protected String primaryLink = "";
	public String getPrimaryLink()
	{
		return primaryLink;
	}
	public void setPrimaryLink(String primaryLink)
	{
		this.primaryLink = primaryLink;
	}

	/**
	 * Seconds between polls; the link multiplies it by 1000 for its sleep.
	 */
	protected int checkInterval = 30;
	public int getCheckInterval()
	{
		return checkInterval;
	}
	public void setCheckInterval(int checkInterval)
	{
		this.checkInterval = checkInterval;
	}

	/**
	 * A variable's count of equal successive reads must exceed this value, not just reach it,
	 * before the variable is flagged as frozen.
	 */
	protected int numCyclesForFrozen = 5;
	public int getNumCyclesForFrozen()
	{
		return numCyclesForFrozen;
	}
	public void setNumCyclesForFrozen(int numCyclesForFrozen)
	{
		this.numCyclesForFrozen = numCyclesForFrozen;
	}

	/**
	 * The count of reads in a row with status 2 must exceed this value before the variable is
	 * flagged as bad.
	 */
	protected int numCyclesForBad = 5;
	public int getNumCyclesForBad()
	{
		return numCyclesForBad;
	}
	public void setNumCyclesForBad(int numCyclesForBad)
	{
		this.numCyclesForBad = numCyclesForBad;
	}

	/**
	 * Names are matched to the primary link's read tags ignoring case; names with no match are
	 * logged and skipped when the link loads.
	 */
	protected String[] variablesToMonitor = new String[0];
	public String[] getVariablesToMonitor()
	{
		// Replaces a null, whether set through the setter or restored by deserialization, with an
		// empty array, so callers can loop over the result without a check.
		if(variablesToMonitor == null)
			variablesToMonitor = new String[0];
		
		return variablesToMonitor;
	}
	public void setVariablesToMonitor(String[] variablesToMonitor)
	{
		this.variablesToMonitor = variablesToMonitor;
	}

	/**
	 * When set, the link restarts the primary link on each poll that finds flagged variables.
	 */
	protected boolean restartLinkOnBadOrFrozenTags = false;
	public boolean isRestartLinkOnBadOrFrozenTags()
	{
		return restartLinkOnBadOrFrozenTags;
	}
	public void setRestartLinkOnBadOrFrozenTags(boolean restartLinkOnBadOrFrozenTags)
	{
		this.restartLinkOnBadOrFrozenTags = restartLinkOnBadOrFrozenTags;
	}
	
	protected boolean sendAlertEmail = false;
	public boolean isSendAlertEmail()
	{
		return sendAlertEmail;
	}
	public void setSendAlertEmail(boolean sendAlertEmail)
	{
		this.sendAlertEmail = sendAlertEmail;
	}
	
	/**
	 * The mail settings are passed as they stand to the alert mail, which is sent only when
	 * sendAlertEmail is set.
	 */
	protected String mailServer = "";
	public String getMailServer()
	{
		return mailServer;
	}
	public void setMailServer(String mailServer)
	{
		this.mailServer = mailServer;
	}
	
	protected boolean mailEnableSSL = false;
	public boolean isMailEnableSSL()
	{
		return mailEnableSSL;
	}
	public void setMailEnableSSL(boolean enableSSL)
	{
		this.mailEnableSSL = enableSSL;
	}
	
	protected boolean mailEnableAuth = false;
	public boolean isMailEnableAuth()
	{
		return mailEnableAuth;
	}
	public void setMailEnableAuth(boolean enableAuth)
	{
		this.mailEnableAuth = enableAuth;
	}
	
	protected String mailAuthUserName = "";
	public String getMailAuthUserName()
	{
		return mailAuthUserName;
	}
	public void setMailAuthUserName(String authUserName)
	{
		this.mailAuthUserName = authUserName;
	}
	
	@GriffinSecret
	protected String mailAuthPassword = "";
	public String getMailAuthPassword()
	{
		return mailAuthPassword;
	}
	public void setMailAuthPassword(String authPassword)
	{
		this.mailAuthPassword = authPassword;
	}
	
	protected int mailSmtpPort = 25;
	public int getMailSmtpPort()
	{
		return mailSmtpPort;
	}
	public void setMailSmtpPort(int smtpPort)
	{
		this.mailSmtpPort = smtpPort;
	}
	
	protected String mailFromAddress = "";
	public String getMailFromAddress()
	{
		return mailFromAddress;
	}
	public void setMailFromAddress(String fromAddress)
	{
		this.mailFromAddress = fromAddress;
	}
	
	protected String mailToAddresses = "";
	public String getMailToAddresses()
	{
		return mailToAddresses;
	}
	public void setMailToAddresses(String toAddresses)
	{
		this.mailToAddresses = toAddresses;
	}
	
	protected String mailSubject = "";
	public String getMailSubject()
	{
		return mailSubject;
	}
	public void setMailSubject(String subject)
	{
		this.mailSubject = subject;
	}
	
	/**
	 * Each call builds a new link object that shares this config.
	 */
	public IDataLink getLink()
	{
		return new OPCBackupLink(this);
	}
	
	@Override
	public IDataLinkEditor getLinkSpecificEditor()
	{
		return new OPCBackupLinkEditor(this);
	}

	@Override
	public ITagBrowser getReadTagBrowserDialog(JFrame jframe, LinkTagInfo[] ltis) 
	{
		return null; //No link specific tags
	}

	@Override
	public ITagBrowser getWriteTagBrowserDialog(JFrame jframe, LinkTagInfo[] ltis)
	{
		return null; //No link specific tags
	}

	/**
	 * Both are false because the link takes its variables from variablesToMonitor, not from read
	 * or write tag lists of its own.
	 */
	@Override
	public boolean hasReadConfig()
	{
		return false;
	}

	@Override
	public boolean hasWriteConfig()
	{
		return false;
	}
}
