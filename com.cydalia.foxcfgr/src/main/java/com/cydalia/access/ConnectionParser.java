package com.cydalia.access;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves the host part of a login address (without port).
 */
public class ConnectionParser {

	private ConnectionParser() {
	}

	/**
	 * Accepts a host name, an IPv4 literal or an IPv6 literal with or without brackets, e.g.
	 * "[::1]" and "::1" both give the Inet6Address ::1. An empty or unresolvable host throws.
	 */
	public static InetAddress parseIpAddress(String host) throws UnknownHostException {
		if (host == null) {
			throw new UnknownHostException("no host");
		}
		String h = host.trim();
		if (h.startsWith("[") && h.endsWith("]")) {
			h = h.substring(1, h.length() - 1);
		}
		if (h.isEmpty()) {
			throw new UnknownHostException("no host");
		}
		return InetAddress.getByName(h);
	}
}
