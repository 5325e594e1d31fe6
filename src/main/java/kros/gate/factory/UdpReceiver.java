/*
 * Binds one UDP socket per port listed in its setting and closes them on stop. The active field is
 * only a flag that Receivers reads.
 */
package kros.gate.factory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import kros.common.interfaces.IReceiver;
import kros.common.server.settings.Settings;
import kros.device.rc.pk.library.Toolbox;

// a receiver listening on the UDP ports of kros:receiver.<name>.ports
public class UdpReceiver implements IReceiver {
	private final String name;
	private volatile boolean active = true;
	/**
	 * Guarded by the synchronized start and stop.
	 */
	private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();

	public UdpReceiver(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	// opens a socket on each port; the receivers share the ports
	public synchronized void start() throws SocketException {
		// An absent setting reads as "", which expands to no ports, so nothing is bound.
		for (int port : Toolbox.expandInterval(Settings.getInstance().get("kros:receiver." + name + ".ports", ""))) {
			// Created unbound so that address reuse can be switched on before bind, which lets
			// both receivers bind the same port.
			DatagramSocket socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(port));
			// Sockets bound before a failure stay in the list, so stop still closes them.
			sockets.add(socket);
		}
	}

	public synchronized void stop() {
		for (DatagramSocket socket : sockets) {
			socket.close();
		}
		// Cleared so that a later start begins with a fresh set.
		sockets.clear();
	}
}
