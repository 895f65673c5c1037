package com.norsavia.datalinks;

import org.apache.logging.log4j.Logger;

public interface IDataLink {
	
	/**
	 * Gets the configuration information for the link.
	 * @return configuration information.
	 */
	public IDataLinkConfig getLinkConfig();
	
	/**
	 * Set name of link
	 * Default implementation does nothing
	 */
	public default void setLinkName(String name) {	
	}
	
	/**
	 * Initializes the link. Called before the link starts, if false is 
	 * returned, application will exit and link not be started.
	 * @param logger logger for the link to use.
	 * 
	 * @return true if successfully initialized.
	 */
	public boolean initialize(Logger logger);
	
	/**
	 * Starts execution of link.
	 */
	public void start();
	
	/**
	 * Stops link cleanly.  
	 */
	public void stop();
	
	/**
	 * Ends execution of data link with explicit return value indicating
	 * that it should be restarted. Default implementation exits the program
	 * with a return value of 10.
	 */
	public default void restartLink() {
		// Status 10 differs from the status 1 used for DataLinkApplication failures. System.exit
		// runs shutdown hooks, so DataLinkApplication's hook still calls stop().
		System.exit(10);
	}
}
