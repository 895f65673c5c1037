/*
 * Keeps one eagerly created instance, reachable only through getInstance because the constructor
 * is private.
 */
package com.norsavia.datalinks.opc;

/**
 * Settings shared by all OPC links of the process; one instance per process.
 */
public class OPCLinkCommonSettings
{
	private static final OPCLinkCommonSettings instance = new OPCLinkCommonSettings();

	private OPCLinkCommonSettings()
	{
	}

	public static OPCLinkCommonSettings getInstance()
	{
		return instance;
	}
}
