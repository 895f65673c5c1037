/*
 * Stand-in for the platform's network helpers (com.norsavia.utils.NetworkUtils): tells whether an
 * address belongs to this machine.
 */
package com.norsavia.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

public class NetworkUtils {

	/** True for the wildcard address or an address one of this machine's interfaces holds. */
	public static boolean isThisLocalIpAddress(InetAddress address) {
		if (address.isAnyLocalAddress())
			return true;
		try {
			return NetworkInterface.getByInetAddress(address) != null;
		} catch (SocketException ex) {
			return false;
		}
	}
}
