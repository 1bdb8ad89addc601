/*
 * A shared flag that TaskBase sets from login results and closes, and that sendData checks before
 * writing. It is volatile, so every thread reads the latest value.
 */
package monitor;

/**
 * Whether the app is connected and logged in to the IM server.
 */
public class NetworkMonitor {

	private static final NetworkMonitor instance = new NetworkMonitor();

	private volatile boolean connected = false;

	public static NetworkMonitor getInstance() {
		return instance;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Called when the server refused the login token: the app counts as offline from now on.
	 */
	public void stop() {
		connected = false;
	}
}
