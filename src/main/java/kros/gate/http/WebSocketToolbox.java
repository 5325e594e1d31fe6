/*
 * Builds the JSON text replies sent to web clients and holds helpers for users, permissions,
 * device numbers, addresses and device deletion. Each reply has the form {"action": A, "result":
 * {...}}, built by object and reply from values in DBCore, the settings files and the database.
 * Messages go out through sendToSessions, which picks open sessions by whether their user is a
 * WebArm user.
 */
package kros.gate.http;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import kros.common.enums.WebConnectType;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IKrosGateUser;
import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.AtomTime;
import kros.common.toolbox.Log;
import kros.envelope.enums.Event;
import kros.gate.primitives.Sensor;

import org.eclipse.jetty.websocket.api.Session;

// replies of the web service, {"action": A, "result": {K: V}}, and the helpers the handler uses
public class WebSocketToolbox {
	private static final Gson gson = new Gson();
	/**
	 * Must equal the prefix in Broadcasts so that both read the same event keys.
	 */
	private static final String brPrefix = "broadcast:broadcast.TestBroadcast.context.";
	// permission names; a permission's id is its position + 1
	private static final List<String> permissions = Arrays.asList("config", "network", "codes", "version", "users", "updateDevice", "deleteDevices");
	/**
	 * Matches 0 to 255 without leading zeros, in the order 250-255, 200-249, 100-199 and 0-99.
	 */
	private static final String octet = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

	// a JSON object from key, value pairs
	private static JsonObject object(Object... pairs) {
		JsonObject o = new JsonObject();
		// Arguments come as key, value pairs, so the length must be even and each key must be a
		// String. gson turns each value into a tree, with enums written by name and null as JSON
		// null.
		for (int i = 0; i < pairs.length; i += 2) {
			o.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
		}
		return o;
	}

	private static String reply(String action, JsonObject result) {
		// Example: sendError("x") gives {"action":"error","result":{"text":"x"}}.
		return object("action", action, "result", result).toString();
	}

	private static String reply(String action, String key, Object value) {
		return reply(action, object(key, value));
	}

	public static String sendError(String text) {
		return reply("error", "text", text);
	}

	public static String sendInfo(String text) {
		return reply("info", "text", text);
	}

	public static String sendDevices(WebConnectType type) {
		JsonArray array = new JsonArray();
		for (IDevice dev : DBCore.getDevices().values()) {
			// The fault goes out as "Normal" or "Fault", and the number is in the shown form from
			// makeOid.
			array.add(object("deviceID", dev.getId(), "number", dev.getNumber(), "type", dev.getType(), "imei", dev.getImei(),
					"description", dev.getDescription(), "fault", dev.getFaultStatus()));
		}
		return reply("get", "devices", array);
	}

	public static String sendGateData(String action, String address, Long port, String udp) {
		return reply(action, object("IP", address, "port", port, "UDP", udp));
	}

	// the stored envelopes of the session's device, newest first
	public static String sendEnvelopes(SessionData sd) throws SQLException {
		JsonArray envelopes = new JsonArray();
		// ORDER BY time DESC puts the newest first; each time is sent as Timestamp text.
		try (PreparedStatement ps = DBCore.getConnection().prepareStatement("SELECT time, code FROM envelopes WHERE device_id = ? ORDER BY time DESC")) {
			ps.setLong(1, sd.getDeviceID());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					envelopes.add(object("time", rs.getTimestamp("time").toString(), "code", rs.getInt("code")));
				}
			}
		}
		return reply("get", "events", object("deviceID", sd.getDeviceID(), "ident", sd.getEnvIdent(), "envelopes", envelopes));
	}

	// the device's sections as "sectionID<id>": description
	public static String sendSections(long deviceID) {
		JsonObject sensors = new JsonObject();
		// Sensors are sorted by number, and JsonObject keeps insertion order, so the keys come out
		// in that order.
		DBCore.getSensors().values().stream().filter(s -> s.getDeviceId() == deviceID).sorted(Comparator.comparingInt(Sensor::getNumber))
				.forEach(s -> sensors.addProperty("sectionID" + s.getId(), s.getDescription()));
		return reply("get", "sections", object("deviceID", deviceID, "sensors", sensors));
	}

	public static String sendGetConfig(long deviceID, float progress, String status) {
		return reply("get", "config", object("deviceID", deviceID, "progress", progress, "status", status));
	}

	// the event code table: each code line is "blocked,contactID,description"
	public static String sendBroadcastEvents() {
		JsonArray codes = new JsonArray();
		for (Event event : Event.values()) {
			// The limit of 3 keeps commas inside the description, so "true,E1,Door, back" gives
			// the description "Door, back". A stored line needs at least two commas, or line[1]
			// does not exist. The default "false,," gives an unblocked event with empty texts.
			String[] line = Settings.getInstance().get(brPrefix + "event." + event.getCode(), "false,,").split(",", 3);
			codes.add(object("code", event.getCode(), "blocked", Boolean.parseBoolean(line[0]), "contactID", line[1], "description", line[2]));
		}
		return reply("get", "codes", codes);
	}

	public static String sendBroadcastUpdateStatus(String status) {
		// Uses the same "codes" key as the code table, with the status text as its value.
		return reply("get", "codes", status);
	}

	public static String makeVersion() throws IOException {
		Properties p = new Properties();
		// Reads version.properties from the classpath root; a missing "version" key gives null.
		try (InputStream in = WebSocketToolbox.class.getResourceAsStream("/version.properties")) {
			p.load(in);
		}
		return reply("get", "version", p.getProperty("version"));
	}

	private static JsonObject user(IKrosGateUser user) {
		List<String> names = new ArrayList<String>();
		for (long id : user.getPermissions()) {
			// Each stored id must lie from 1 to 7 to name a permission.
			names.add(permissions.get((int) id - 1));
		}
		// The password is always sent empty, so the stored digest is not part of this reply.
		return object("userID", user.getId(), "login", user.getLogin(), "password", "", "name", user.getName(), "permissions", names);
	}

	public static String sendUsers() {
		JsonArray array = new JsonArray();
		// Only users in the map are listed, and connect fills it without deleted rows.
		for (IKrosGateUser user : DBCore.getUsers().values()) {
			array.add(user(user));
		}
		return reply("get", "users", array);
	}

	public static String sendUser(IKrosGateUser user) {
		return reply("get", "currentUser", user(user));
	}

	public static String removeDevice(long id) {
		// Only builds the message; deleteDevice does the removal.
		return reply("delete", "devices", Arrays.asList(id));
	}

	public static IKrosGateUser findUserByLogin(String login) {
		for (IKrosGateUser user : DBCore.getUsers().values()) {
			// Exact, case-sensitive match; the first match wins, and the result is null when none
			// matches.
			if (user.getLogin().equals(login)) {
				return user;
			}
		}
		return null;
	}

	public static void setLastUserActivity(IKrosGateUser user) throws SQLException {
		user.setLastActivity(AtomTime.currentTime());
		// The time is set first so that update stores it.
		user.update();
	}

	public static boolean checkPermissions(IKrosGateUser user, String name) {
		// Ids follow list order, "config" being 1 and "deleteDevices" 7, so reordering the list
		// changes what stored ids mean. A name not in the list gives index -1 and so id 0.
		return user.getPermissions().contains((long) permissions.indexOf(name) + 1);
	}

	// permission ids of the names in the user's "permissions"
	public static List<Long> getPermissionsList(JsonObject userJson) {
		List<Long> ids = new ArrayList<Long>();
		for (JsonElement name : userJson.get("permissions").getAsJsonArray()) {
			// Unknown names are dropped. The "permissions" member must exist and be an array.
			int index = permissions.indexOf(name.getAsString());
			if (index >= 0) {
				ids.add(index + 1L);
			}
		}
		return ids;
	}

	// a dotted IPv4 address
	public static boolean checkIP(String address) {
		return address.matches("(" + octet + "\\.){3}" + octet);
	}

	private static boolean decimal() {
		// Off by default, so numbers are shown in hex.
		return Settings.getInstance().get(brPrefix + "options.decimal", false);
	}

	// the shown device number in decimal
	public static String checkOid(String oid) throws IOException {
		// Example: in hex mode "00FF" parses to 255 and returns "255"; bad digits throw
		// NumberFormatException.
		long value = decimal() ? Long.parseLong(oid) : Long.parseLong(oid, 16);
		if (value > 65535) {
			throw new IOException("Device number above 65535: " + oid);
		}
		return String.valueOf(value);
	}

	// a decimal device number as shown: hex of 4 digits, or decimal
	public static String makeOid(String oid) {
		// Example: "255" becomes "00FF" in hex mode, since %04X pads to at least four digits. The
		// input must be decimal.
		return decimal() ? oid : String.format("%04X", Long.parseLong(oid));
	}

	public static void sendSmthgToGate(String msg, String logText) {
		// Sent to sessions whose user is not a WebArm user.
		sendToSessions(false, msg, logText);
	}

	public static void sendSmthgToWebArm(String msg, String logText) {
		// Sent to sessions of WebArm users.
		sendToSessions(true, msg, logText);
	}

	// sends msg to every open session of WebArm users, or of the others
	private static void sendToSessions(boolean webArm, String msg, String logText) {
		for (Session s : NetFactoryGate.getInstance().getWebSockets()) {
			try {
				// A session without SessionData throws inside the try. Each failure is logged with
				// logText, and the loop goes on to the next session.
				if (s.isOpen() && NetFactoryGate.getInstance().getSessionData().get(s).getUser().isWebArmUser() == webArm) {
					s.getRemote().sendString(msg);
				}
			} catch (Exception ex) {
				Log.log("WEBSocket", logText).error(ex, ex);
			}
		}
	}

	// deletes the device, its sensors and envelopes
	public static void deleteDevice(IDevice dev) throws SQLException {
		// Rows that name the device by device_id are removed before the device row itself.
		DBCore.execute("DELETE FROM envelopes WHERE device_id = ?", dev.getId());
		DBCore.execute("DELETE FROM sensors WHERE device_id = ?", dev.getId());
		DBCore.execute("DELETE FROM devices WHERE id = ?", dev.getId());
		// The maps change only after all three deletes succeed; a failing delete leaves them as
		// they were.
		DBCore.getSensors().values().removeIf(s -> s.getDeviceId() == dev.getId());
		DBCore.getDevices().remove(dev.getId());
	}
}
