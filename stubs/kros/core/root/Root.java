// Stand-in for the core that hosts the gate (not part of this code): it only logs what it was asked,
// with the settings that it would send.
package kros.core.root;

import kros.common.server.settings.Settings;
import kros.common.toolbox.Log;

public class Root {
	private static final Root instance = new Root();

	public static Root getInstance() {
		return instance;
	}

	// registration of the gate with the core
	public void register(boolean force) {
		Settings s = Settings.getInstance();
		Log.log("root", "register (force " + force + "): broadcast "
				+ s.get("broadcast:broadcast.TestBroadcast.context.connect.address", "") + ":"
				+ s.get("broadcast:broadcast.TestBroadcast.context.connect.port", "") + ", receiver ports "
				+ s.get("kros:receiver.UdpPK4Jupiter.ports", ""));
	}

	public void upgradeServerVersion(String name, String version) {
		Log.log("root", "upgrade of " + name + " to version " + version + " asked");
	}
}
