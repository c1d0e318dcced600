package telbedor.lang.util;

/**
 * Settings of the program.
 */
public class GlobalConfig {
	/** The web server's port: the setting telbedor.webPort (0 = any free port) until the server publishes the port it bound. */
	private static volatile int webPort = Integer.getInteger("telbedor.webPort", 9001);
	
	public static int getWebPort() {
		return webPort;
	}
	
	public static void setWebPort(int port) {
		webPort = port;
	}
}
