package com.bridalia.surahmaryamyusuf.di;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Whether a network can be used, judged without a Context from the device's network interfaces. */
public class ConnectivityChecker {

	/** True when any network interface is up; a server on the device itself counts. */
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces returns null when no interfaces are found, which counts as no
			// network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				if (interfaces.nextElement().isUp()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
