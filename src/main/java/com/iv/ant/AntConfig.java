package com.iv.ant;

/**
 * Settings of the analytics package.
 */
public final class AntConfig {

	/** Turns on the package's debug logging. */
	public static final boolean DebugLog = false;

	/**
	 * System property naming the analytics server as host:port. The server answers the route
	 * request there over HTTP and names in it where the HTTPS uploads go. Unset, nothing is
	 * uploaded and the files wait.
	 */
	public static final String SERVER_PROPERTY = "eagle.ant.server";

	/** The analytics server (host:port), or null when none is set. */
	public static String getServer() {
		return System.getProperty(SERVER_PROPERTY);
	}
}
