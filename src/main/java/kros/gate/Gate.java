/*
 * Starts the gate in order: first the database and its loaded objects, then the receivers, the
 * broadcast socket and the web server. An exception from any step ends main before the later steps
 * run.
 */
package kros.gate;

import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.gate.factory.Broadcasts;
import kros.gate.factory.Receivers;
import kros.gate.http.NetFactoryGate;

// the gate: database, receivers, broadcast, then the web server
public class Gate {

	public static void main(String[] args) throws Exception {
		// The URL is "db.url" in conf/kros.properties, defaulting to an H2 file under ./data.
		DBCore.connect(Settings.getInstance().get("kros:db.url", "jdbc:h2:./data/gate"));
		Receivers.getInstance().start();
		Broadcasts.getInstance().start();
		NetFactoryGate.getInstance().start();
	}
}
