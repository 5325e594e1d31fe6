/*
 * Applies the blocked flag of each event from the broadcast settings file, then opens a UDP socket
 * connected to the configured target.
 */
package kros.gate.factory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import kros.common.server.settings.Settings;
import kros.envelope.enums.Event;

// the broadcast of events to TestBroadcast's address and port
public class Broadcasts {
	private static final Broadcasts instance = new Broadcasts();
	/**
	 * Same prefix as WebSocketToolbox uses, so both classes read the same event and connect keys.
	 */
	private static final String prefix = "broadcast:broadcast.TestBroadcast.context.";

	private DatagramSocket socket;

	public static Broadcasts getInstance() {
		return instance;
	}

	// reads the target and the blocked flags, then opens the socket
	public synchronized void start() throws SocketException {
		Settings settings = Settings.getInstance();
		for (Event event : Event.values()) {
			// Only the first comma field of a stored line sets the flag; a missing key leaves the
			// event unblocked.
			event.setBlocked(Boolean.parseBoolean(settings.get(prefix + "event." + event.getCode(), "false").split(",")[0]));
		}
		socket = new DatagramSocket();
		socket.connect(new InetSocketAddress(settings.get(prefix + "connect.address", "127.0.0.1"),
				Integer.parseInt(settings.get(prefix + "connect.port", "30000"))));
	}

	public synchronized void stop() {
		// Guards against a stop called before start.
		if (socket != null) {
			socket.close();
		}
	}
}
