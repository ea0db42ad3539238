package com.prisavio.wanyi;

/**
 * Takes the network away from the app while a step runs: its requests go through a proxy at a
 * closed port of this machine, so they fail as with no connection.
 */
public final class NoNetwork {
	private static final String[] KEYS = { "http.proxyHost", "http.proxyPort", "http.nonProxyHosts" };

	public static void during(Runnable step) {
		String[] values = { "127.0.0.1", "1", "" };
		for (int i = 0; i < KEYS.length; i++) {
			System.setProperty(KEYS[i], values[i]);
		}
		try {
			step.run();
		} finally {
			for (String key : KEYS) {
				System.clearProperty(key);
			}
		}
	}
}
