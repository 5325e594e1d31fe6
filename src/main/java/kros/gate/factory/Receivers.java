/*
 * Keeps the list of receivers, starts the active ones and stops all of them. The constructor loads
 * two UdpReceivers by name, and each reads its ports from settings when started.
 */
package kros.gate.factory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kros.common.interfaces.IReceiver;
import kros.common.toolbox.Log;

// the gate's UDP receivers
public class Receivers {
	private static final Receivers instance = new Receivers();

	/**
	 * Copy-on-write, so a load from another thread does not disturb the iteration in start and
	 * stop.
	 */
	private final List<IReceiver> receivers = new CopyOnWriteArrayList<IReceiver>();

	private Receivers() {
		load(new UdpReceiver("UdpRoot"));
		load(new UdpReceiver("UdpPK4Jupiter"));
	}

	public static Receivers getInstance() {
		return instance;
	}

	public List<IReceiver> getReceiversList() {
		return receivers;
	}

	public void load(IReceiver receiver) {
		// UdpReceiver does not override equals, so only the same instance counts as a duplicate.
		if (!receivers.contains(receiver)) {
			receivers.add(receiver);
		}
	}

	// starts the active receivers
	public void start() {
		for (IReceiver rc : receivers) {
			if (rc.isActive()) {
				try {
					// A failing receiver is logged and the rest still start.
					rc.start();
				} catch (Exception ex) {
					Log.log("receivers", "Receiver " + rc.getName() + " not started").error(ex, ex);
				}
			}
		}
	}

	public void stop() {
		for (IReceiver rc : receivers) {
			// Stops every receiver, whether active or not.
			rc.stop();
		}
	}
}
