package messaging;

import imevent.ConnectionEvent;
import imevent.MessageEvent;
import imevent.QoSEvent;
import monitor.NetworkMonitor;

/**
 * The IM client: logs the user in to the IM server, sends data and delivers the server's events
 * to the three listeners.
 */
public class TaskBase {

	private static TaskBase instance = null;

	private ConnectionEvent connectionEvent = null;
	private MessageEvent messageEvent = null;
	private QoSEvent qoSEvent = null;

	public static synchronized TaskBase getInstance() {
		if (instance == null)
			instance = new TaskBase();
		return instance;
	}

	public void setEventListeners(ConnectionEvent connectionEvent, MessageEvent messageEvent, QoSEvent qoSEvent) {
		this.connectionEvent = connectionEvent;
		this.messageEvent = messageEvent;
		this.qoSEvent = qoSEvent;
	}

	/**
	 * Logs in to the IM server; the result arrives through ConnectionEvent.onConnectResult.
	 */
	public void login(String uid, String token) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @return 0 when the data was handed to the server
	 */
	public int sendData(String data, String toUid, boolean qos, String fp, int typeu) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @return true when fp is a packet this client sent with QoS and still waited an ack for
	 */
	public boolean matchAck(String fp) {
		throw new UnsupportedOperationException();
	}

	public void release() {
		NetworkMonitor.getInstance().setConnected(false);
	}
}
