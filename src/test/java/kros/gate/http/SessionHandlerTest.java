/*
 * Starts one gate in this JVM for all the tests. It gets its own free web port, an in-memory H2
 * database filled with a few users, devices, sensors and envelopes, and a temporary copy of the
 * settings files. Each test logs in over a WebSocket with HTTP Basic credentials through Page. It
 * exchanges JSON messages of the form {"action":…,"result":…}, and checks the replies, the
 * database rows read through DBCore, and the properties files the gate writes. The database, the
 * Settings singleton and the code-table lock are shared by every test. So tests that change a
 * setting restore it in finally, and tests that take the code table send disable before closing.
 */
package kros.gate.http;

import static org.junit.Assert.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.device.DeviceStandIn;
import kros.device.rc.pk.library.BoxForConfiguratorSingleton;
import kros.gate.factory.Broadcasts;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeException;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.BeforeClass;
import org.junit.Test;

// the gate as kros.gate.Gate joins it, with the device stand-in, on an in-memory database and a copy of conf/
public class SessionHandlerTest {
	/**
	 * User entries in the form that an update of options/users takes.
	 * updateUsersCreatesChangesAndDeletesThem sends both with every users list, because leaving an
	 * entry out is expected to delete that user.
	 */
	private static final String ADMIN = "{'userID':1,'login':'admin','password':'','name':'Administrator','permissions':['config','network','codes','version','users','updateDevice','deleteDevices']}";
	private static final String GUEST = "{'userID':2,'login':'guest','password':'','name':'Guest','permissions':[]}";
	private static Path conf;
	private static int port;
	/**
	 * One client serves every Page. It is started only after the gate is up.
	 */
	private static WebSocketClient client = new WebSocketClient();

	@BeforeClass
	public static void startGate() throws Exception {
		// The gate is pointed at this temporary directory through the kros.conf property. The
		// tests read the written files back from it with file(), so the project's conf/ files are
		// not changed.
		conf = Files.createTempDirectory("conf");
		Files.copy(Paths.get("conf/broadcast.properties"), conf.resolve("broadcast.properties"));
		// Binding to port 0 makes the system choose a free port. The socket is closed at once, and
		// only the number is kept for web.port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection closes.
		// Without it, the seeded rows would be lost when the try block below ends, before the gate
		// opens the same URL.
		String url = "jdbc:h2:mem:gate;DB_CLOSE_DELAY=-1";
		Files.writeString(conf.resolve("kros.properties"), "web.port=" + port + "\ndb.url=" + url
				+ "\nreceiver.UdpRoot.ports=31000-31001\nreceiver.UdpPK4Jupiter.ports=31000-31001\n");
		System.setProperty("kros.conf", conf.toString());
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
			st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
			// The tests treat admin as user 1 and this guest row as user 2, matching the userID
			// values in ADMIN and GUEST.
			st.execute("INSERT INTO users (login, password, name) VALUES ('guest', '084e0343a0486ff05530df6c705c8bb4', 'Guest')");
			// Devices get ids 1 to 3 in this order. Device 1's oid 6699 is 0x1A2B, which is why
			// getDevices expects the number "1A2B". The IMEIs 111 and 222 are the values the
			// duplicate checks collide with.
			st.execute("INSERT INTO devices (type, oid, id6, key_cipher, imei) VALUES ('S2812', 6699, 1, X'0A0B', '111'), ('S812', 16, 2, X'0C', '222'), ('S812', 17, 3, X'0D', '333')");
			st.execute("INSERT INTO sensors (device_id, number, description) VALUES (1, 1, 'Hall'), (2, 1, 'Door'), (3, 1, 'Yard')");
			// Device 1 gets two envelopes, and the one with code 4 is the newer, so it is expected
			// first. Device 3's envelope is there so that deleting device 3 can be checked to
			// remove it too.
			st.execute("INSERT INTO envelopes (device_id, time, code) VALUES (1, '2026-12-01 10:00:00', 1), (1, '2026-12-02 10:00:00', 4), (3, '2026-12-02 10:00:00', 4)");
		}
		// Starts the daemon thread that answers GetConfig commands, and then the gate, in this
		// JVM. That is why DBCore, Settings and NetFactoryGate here are the gate's own singletons.
		DeviceStandIn.main(new String[0]);
		client.start();
	}

	// a logged-in web page
	@WebSocket
	public static class Page implements AutoCloseable {
		/**
		 * Filled on the client's WebSocket thread and drained on the test thread. The blocking
		 * queue lets next() wait for a frame that has not arrived yet.
		 */
		private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		private Session session;

		@OnWebSocketMessage
		public void onText(String text) {
			replies.add(text);
		}

		/**
		 * Waits up to the given number of seconds. A timeout fails the test with "no reply", and a
		 * reply that is not a JSON object fails when it is parsed.
		 */
		JsonObject next(int seconds) throws InterruptedException {
			String reply = replies.poll(seconds, TimeUnit.SECONDS);
			assertNotNull("no reply", reply);
			return JsonParser.parseString(reply).getAsJsonObject();
		}

		// sends a request, quotes written as '
		void send(String action, String result) throws Exception {
			// send("get", "{'version':''}") sends {"action":"get","result":{"version":""}}. Every
			// apostrophe is replaced, so a value cannot contain one.
			session.getRemote().sendString("{\"action\":\"" + action + "\",\"result\":" + result.replace('\'', '"') + "}");
		}

		// sends a request and returns its first reply
		JsonObject ask(String action, String result) throws Exception {
			send(action, result);
			return next(10);
		}

		// skips the replies that come before the answer to a get/version
		void skipToVersion() throws Exception {
			// Replies are read in arrival order, so everything queued before the version answer,
			// such as replies to an earlier send, is thrown away here.
			send("get", "{'version':''}");
			while (!next(10).getAsJsonObject("result").has("version")) {
				continue;
			}
		}

		public void close() {
			session.close();
		}
	}

	private static Page login(String user, String password) throws Exception {
		Page page = new Page();
		ClientUpgradeRequest request = new ClientUpgradeRequest();
		// The credentials are sent as Basic auth on the upgrade request. A refused login makes the
		// get below throw ExecutionException with an UpgradeException as its cause, which several
		// tests expect.
		request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		page.session = client.connect(page, URI.create("ws://localhost:" + port + "/ws"), request).get(10, TimeUnit.SECONDS);
		// Also takes that first reply out of the queue, so the caller starts with an empty queue.
		page.ask("get", "{'version':''}"); // the gate has stored the session
		return page;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 50 times, 100 ms apart, so about five seconds, then checks one last time so
		// that a timeout fails the test.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static JsonObject result(JsonObject reply, String action) {
		// The whole reply is the assertion message, so a wrong action shows what came back.
		assertEquals(reply.toString(), action, reply.get("action").getAsString());
		return reply.getAsJsonObject("result");
	}

	private static String text(JsonObject reply) {
		return reply.getAsJsonObject("result").get("text").getAsString();
	}

	private static JsonObject device(Page page, long id) throws Exception {
		// Each call sends a new get/devices, so it sees changes made since the last call. It
		// returns null when the id is not listed.
		for (JsonElement d : result(page.ask("get", "{'devices':''}"), "get").getAsJsonArray("devices")) {
			if (d.getAsJsonObject().get("deviceID").getAsLong() == id) {
				return d.getAsJsonObject();
			}
		}
		return null;
	}

	private static String query(String sql) throws Exception {
		// Uses the gate's own connection, so it sees the same in-memory database. It returns only
		// the first column of the first row, or null when there are no rows. An H2 boolean comes
		// back as "TRUE".
		try (Statement st = DBCore.getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static String file(String name) throws Exception {
		return Files.readString(conf.resolve(name + ".properties"));
	}

	@Test
	public void connectStoresSessionAndActivityAndCloseRemovesIt() throws Exception {
		// The start time is taken before login, so a last_activity written at connect must not be
		// earlier than it.
		long start = System.currentTimeMillis();
		Page page = login("admin", "admin");
		// The server's session is found by port: the client's local port is the server side's
		// remote port.
		Session server = NetFactoryGate.getInstance().getWebSockets().stream()
				.filter(s -> s.getRemoteAddress().getPort() == page.session.getLocalAddress().getPort()).findFirst().get();
		assertEquals("admin", NetFactoryGate.getInstance().getSessionData().get(server).getUser().getLogin());
		assertTrue(java.sql.Timestamp.valueOf(query("SELECT last_activity FROM users WHERE id = 1")).getTime() >= start);
		page.close();
		// Removal is expected only after the close reaches the server, so the test waits instead
		// of checking at once.
		waitFor(() -> !NetFactoryGate.getInstance().getWebSockets().contains(server) && !NetFactoryGate.getInstance().getSessionData().containsKey(server));
	}

	@Test
	public void getDevicesListsThemWithHexNumbers() throws Exception {
		try (Page page = login("admin", "admin")) {
			JsonObject dev = device(page, 1);
			assertEquals("1A2B", dev.get("number").getAsString());
			assertEquals("S2812", dev.get("type").getAsString());
			assertNotNull(device(page, 2));
		}
	}

	@Test
	public void getIPGivesBroadcastAndReceiverPorts() throws Exception {
		try (Page page = login("admin", "admin")) {
			JsonObject ip = result(page.ask("get", "{'IP':''}"), "get");
			assertEquals("127.0.0.1", ip.get("IP").getAsString());
			assertEquals(Settings.getInstance().get("broadcast:broadcast.TestBroadcast.context.connect.port", ""), ip.get("port").getAsString());
			assertFalse(ip.get("UDP").getAsString().isEmpty());
		}
	}

	@Test
	public void portSettingNotNumberGivesErrorAndDefaults() throws Exception {
		String key = "broadcast:broadcast.TestBroadcast.context.connect.port";
		String saved = Settings.getInstance().get(key, "");
		// A port setting that is not a number is expected to give an error reply first, then a get
		// reply with port 30000. finally puts the original text back, because Settings is shared
		// by later tests.
		Settings.getInstance().put(key, "abc");
		try (Page page = login("admin", "admin")) {
			assertEquals("error", page.ask("get", "{'IP':''}").get("action").getAsString());
			assertEquals(30000, result(page.next(10), "get").get("port").getAsInt());
		} finally {
			Settings.getInstance().put(key, saved);
		}
	}

	@Test
	public void getEventsGivesEnvelopesNewestFirstThenSections() throws Exception {
		try (Page page = login("admin", "admin")) {
			// One request asks for events and sections together, and two replies are expected in
			// that order. The ident is echoed back, and sensor number 1 of device 1 is keyed
			// "sectionID1".
			JsonObject events = result(page.ask("get", "{'events':{'deviceID':1,'ident':'x1'},'sections':{'deviceID':1}}"), "get").getAsJsonObject("events");
			assertEquals("x1", events.get("ident").getAsString());
			JsonArray envelopes = events.getAsJsonArray("envelopes");
			assertEquals(2, envelopes.size());
			assertEquals(4, envelopes.get(0).getAsJsonObject().get("code").getAsInt());
			JsonObject sensors = result(page.next(10), "get").getAsJsonObject("sections").getAsJsonObject("sensors");
			assertEquals("Hall", sensors.get("sectionID1").getAsString());
		}
	}

	// progress replies until the status is no longer "continue"
	private static String configStatus(Page page, long id, String state) throws Exception {
		JsonObject config = result(page.ask("get", "{'config':{'deviceID':" + id + ",'configstate':'" + state + "'}}"), "get").getAsJsonObject("config");
		// Every progress reply may arrive up to ten seconds after the last, so a long run only
		// fails when one gap exceeds that.
		while (config.get("status").getAsString().equals("continue")) {
			config = result(page.next(10), "get").getAsJsonObject("config");
		}
		return config.get("status").getAsString();
	}

	@Test
	public void getConfigEndsOKWhenTheDeviceAnswers() throws Exception {
		try (Page page = login("admin", "admin")) {
			assertEquals("OK", configStatus(page, 1, "EC"));
			assertEquals("OK", configStatus(page, 2, "zone"));
		}
	}

	@Test
	public void codeTableIsEditedByOneSessionAtATime() throws Exception {
		try (Page a = login("admin", "admin"); Page b = login("admin", "admin")) {
			JsonArray codes = result(a.ask("get", "{'codes':''}"), "get").getAsJsonArray("codes");
			assertEquals("E130", codes.get(0).getAsJsonObject().get("contactID").getAsString());
			// While session a holds the code table, b gets the string "error" in place of the
			// array. a sends disable before closing so that other tests can take the table.
			assertEquals("error", result(b.ask("get", "{'codes':''}"), "get").get("codes").getAsString());
			a.send("disable", "{'codes':''}");
		}
	}

	@Test
	public void disableCodesFreesTheTable() throws Exception {
		try (Page a = login("admin", "admin"); Page b = login("admin", "admin")) {
			a.ask("get", "{'codes':''}");
			// disable is sent without waiting for an answer. skipToVersion waits until a's later
			// request has been answered before b asks for the table.
			a.send("disable", "{'codes':''}");
			a.skipToVersion();
			assertTrue(result(b.ask("get", "{'codes':''}"), "get").get("codes").isJsonArray());
			b.send("disable", "{'codes':''}");
		}
	}

	@Test
	public void getVersionGivesTheProjectVersion() throws Exception {
		try (Page page = login("admin", "admin")) {
			assertTrue(result(page.ask("get", "{'version':''}"), "get").get("version").getAsString().matches("\\d+\\.\\d+.*"));
		}
	}

	@Test
	public void getUsersGivesAllWithPermissionNames() throws Exception {
		try (Page page = login("admin", "admin")) {
			JsonObject admin = result(page.ask("get", "{'users':''}"), "get").getAsJsonArray("users").get(0).getAsJsonObject();
			assertEquals("admin", admin.get("login").getAsString());
			// The first user listed is admin, with all seven permission names that ADMIN also
			// lists.
			assertEquals(7, admin.getAsJsonArray("permissions").size());
		}
	}

	@Test
	public void getCurrentUserGivesTheSessionsUser() throws Exception {
		try (Page page = login("guest", "guest")) {
			JsonObject user = result(page.ask("get", "{'currentUser':''}"), "get").getAsJsonObject("currentUser");
			assertEquals("guest", user.get("login").getAsString());
			assertEquals(0, user.getAsJsonArray("permissions").size());
		}
	}

	@Test
	public void getStateQueuesGetConfigForTheDevice() throws Exception {
		// Device 2's stored configuration is cleared first, so the wait below can only pass once a
		// new answer has been filed. The answering thread polls every 200 ms, well within
		// waitFor's limit.
		BoxForConfiguratorSingleton.getInstance().removeDevice(2);
		try (Page page = login("admin", "admin")) {
			assertEquals("Конфигурация прибора запрошена", text(page.ask("get", "{'state':{'deviceID':2}}")));
			// the stand-in took the command and answered
			waitFor(() -> !BoxForConfiguratorSingleton.getInstance().getConfigDevices(2).isEmpty());
		}
	}

	private static String updateDevice(Page page, long id, String number, String imei) throws Exception {
		// Sends an empty sensors map and the description "New". It returns the text of the single
		// reply.
		return text(page.ask("update", "{'device':{'deviceID':" + id + ",'number':'" + number + "','imei':'" + imei + "','description':'New','sensors':{}}}"));
	}

	@Test
	public void updateDeviceChangesNumberImeiAndSections() throws Exception {
		try (Page page = login("admin", "admin")) {
			// The number 00AB is hex for 171, which is the oid expected in the table. In the
			// devices file line, 0C is the key_cipher seeded for device 2.
			String reply = text(page.ask("update", "{'device':{'deviceID':2,'number':'00AB','imei':'999','description':'Store','sensors':{'sectionID2':'Gate'}}}"));
			assertTrue(reply, reply.endsWith("успешно изменён"));
			JsonObject dev = device(page, 2);
			assertEquals("00AB", dev.get("number").getAsString());
			assertEquals("999", dev.get("imei").getAsString());
			assertEquals("171", query("SELECT oid FROM devices WHERE id = 2"));
			assertEquals("Gate", query("SELECT description FROM sensors WHERE id = 2"));
			assertTrue(file("devices").contains("device.02-00-00-00-00-00=171,0C,999,Store"));
		}
	}

	@Test
	public void deviceNumberIsShownInHexOrDecimalAndCheckedOnUpdate() throws Exception {
		String decimal = "broadcast:broadcast.TestBroadcast.context.options.decimal";
		try (Page page = login("admin", "admin")) {
			// "1A2B" is device 1's number, and in the next call the IMEI "111" is device 1's, so
			// both are expected to be refused as duplicates. The third call keeps device 2's own
			// number and still clashes on the IMEI.
			assertTrue(updateDevice(page, 2, "1A2B", "998").contains("не должны повторяться"));
			assertTrue(updateDevice(page, 2, "222", "111").contains("не должны повторяться"));
			assertTrue(updateDevice(page, 2, device(page, 2).get("number").getAsString(), "111").contains("не должны повторяться"));
			// In hex, "10000" is 65536, one more than FFFF, so it is refused.
			assertEquals("ИН не должно превышать 65535/FFFF", updateDevice(page, 2, "10000", "998"));
			Settings.getInstance().put(decimal, true);
			// With the decimal option on, "300" is read as decimal and shown back as "300". After
			// the option is switched off, the same oid 300 is shown as hex, padded to four digits:
			// "012C".
			assertTrue(updateDevice(page, 2, "300", "998").endsWith("успешно изменён"));
			assertEquals("300", device(page, 2).get("number").getAsString());
			assertEquals("ИН не должно превышать 65535/FFFF", updateDevice(page, 2, "65536", "998"));
			Settings.getInstance().put(decimal, false);
			assertEquals("012C", device(page, 2).get("number").getAsString());
		} finally {
			Settings.getInstance().put(decimal, false);
		}
	}

	@Test
	public void updateUsersCreatesChangesAndDeletesThem() throws Exception {
		try (Page page = login("admin", "admin")) {
			String noPassword = "{'userID':0,'login':'nopass','password':'','name':'N','permissions':[]}";
			// A new user with an empty password is refused. The next reply is expected to be the
			// version, so no success message was queued for that failed update.
			assertEquals("Ошибка обновления пользователя. Введите пароль", text(page.ask("update", "{'options':{'users':[" + ADMIN + "," + GUEST + "," + noPassword + "]}}")));
			// a failed update is not reported as saved
			assertTrue(result(page.ask("get", "{'version':''}"), "get").has("version"));
			String op = "{'userID':0,'login':'op','password':'pw','name':'Operator','permissions':['codes']}";
			assertEquals("info", page.ask("update", "{'options':{'users':[" + ADMIN + "," + GUEST + "," + op + "]}}").get("action").getAsString());
			String id = query("SELECT id FROM users WHERE login = 'op'");
			try (Page opPage = login("op", "pw")) {
				assertEquals("[\"codes\"]", result(opPage.ask("get", "{'currentUser':''}"), "get").getAsJsonObject("currentUser").get("permissions").toString());
			}
			// Renaming op to an existing login is refused, and the stored login stays "op".
			String renamed = "{'userID':" + id + ",'login':'guest','password':'','name':'Operator','permissions':['codes']}";
			assertEquals("Ошибка обновления пользователя. Такой пользователь уже существует", text(page.ask("update", "{'options':{'users':[" + ADMIN + "," + GUEST + "," + renamed + "]}}")));
			assertEquals("op", query("SELECT login FROM users WHERE id = " + id));
			// Leaving op out of the list is expected to mark the row as deleted, not remove it.
			// After that, op's login must fail at the upgrade.
			assertEquals("Пользователь: op удалён", text(page.ask("update", "{'options':{'users':[" + ADMIN + "," + GUEST + "]}}")));
			assertEquals("TRUE", query("SELECT deleted FROM users WHERE id = " + id));
			try {
				login("op", "pw");
				fail("a deleted user logged in");
			} catch (ExecutionException ex) {
				assertTrue(ex.getCause() instanceof UpgradeException);
			}
		}
	}

	@Test
	public void wrongPasswordIsRefusedWith401() throws Exception {
		try {
			login("admin", "wrong");
			fail("logged in with a wrong password");
		} catch (ExecutionException ex) {
			assertEquals(401, ((UpgradeException) ex.getCause()).getResponseStatusCode());
		}
	}

	@Test
	public void actionsNeedTheirPermissions() throws Exception {
		// One request for each permission-guarded action. The guest has no permissions, so each
		// request is expected to be refused.
		String[][] requests = { { "get", "{'config':{'deviceID':1,'configstate':'ec'}}" }, { "update", "{'options':{'IP':'127.0.0.1','port':1,'UDP':'1'}}" },
				{ "update", "{'codes':[]}" }, { "update", "{'version':''}" }, { "update", "{'device':{'deviceID':1}}" },
				{ "update", "{'options':{'users':[]}}" }, { "delete", "{'devices':[1]}" } };
		try (Page page = login("guest", "guest")) {
			for (String[] request : requests) {
				assertEquals(request[1], "Отказано в доступе", text(page.ask(request[0], request[1])));
				// Drains anything else the refused request produced, so the next ask reads its own
				// answer.
				page.skipToVersion();
			}
		}
		// The refused delete of device 1 must have left it in place.
		assertNotNull(DBCore.getDevices().get(1L));
	}

	@Test
	public void updateNetworkSavesRestartsReceiversAndTellsEverySession() throws Exception {
		try (Page a = login("admin", "admin"); Page b = login("admin", "admin")) {
			// The port list "31010-31012, 31015" is expected back unchanged in the reply. It is
			// expanded to one port per entry in kros.properties.
			String expected = "{'IP':'127.0.0.1','port':30200,'UDP':'31010-31012, 31015'}".replace('\'', '"');
			assertEquals(expected, result(a.ask("update", "{'options':{'IP':'127.0.0.1','port':30200,'UDP':'31010-31012, 31015'}}"), "update").toString());
			// Session b gets the same update without asking for it, and a later get of the IP
			// reflects the new values.
			assertEquals(expected, result(b.next(10), "update").toString());
			assertEquals(expected, result(b.ask("get", "{'IP':''}"), "get").toString());
			assertTrue(file("kros").contains("receiver.UdpPK4Jupiter.ports=31010, 31011, 31012, 31015"));
			assertTrue(file("broadcast").contains("connect.port=30200"));
			// Binding 31015 should fail because a receiver now holds it. If the bind succeeds,
			// fail throws an AssertionError, which this catch does not take, so the test fails.
			try (DatagramSocket socket = new DatagramSocket(31015)) {
				fail("the receivers do not listen on the new ports");
			} catch (SocketException ex) {
			}
			// One more reply to a is drained, so that the next ask reads the answer to the invalid
			// address. 300 is out of range for an IPv4 octet.
			a.next(10);
			assertEquals("Некорректный IP адрес трансляции", text(a.ask("update", "{'options':{'IP':'300.1.1.1','port':30200,'UDP':'31010'}}")));
		}
	}

	@Test
	public void updateCodesChangesBlockedFlagAndContactID() throws Exception {
		try (Page page = login("admin", "admin")) {
			assertEquals("info", page.ask("update", "{'codes':[{'code':2,'blocked':true,'contactID':'E333'}]}").get("action").getAsString());
			// Row 1 of the code table is expected to be code 2. The get takes the table lock, so
			// disable releases it before the checks.
			JsonObject code = result(page.ask("get", "{'codes':''}"), "get").getAsJsonArray("codes").get(1).getAsJsonObject();
			page.send("disable", "{'codes':''}");
			assertTrue(code.get("blocked").getAsBoolean());
			assertEquals("E333", code.get("contactID").getAsString());
			assertTrue(file("broadcast").contains("event.2=true,E333,Неисправность"));
			// an unknown code fails, and the broadcast runs again
			assertEquals("Ошибка изменения таблицы перекодировки", text(page.ask("update", "{'codes':[{'code':99,'blocked':true,'contactID':'E999'}]}")));
			// After the failed update, the private socket of Broadcasts is read by reflection and
			// must be open, which shows broadcasting was started again.
			Field socket = Broadcasts.class.getDeclaredField("socket");
			socket.setAccessible(true);
			assertFalse(((DatagramSocket) socket.get(Broadcasts.getInstance())).isClosed());
		}
	}

	@Test
	public void updateVersionSendsTheVersionToEverySession() throws Exception {
		try (Page a = login("admin", "admin"); Page b = login("admin", "admin")) {
			a.send("update", "{'version':''}");
			// Up to 30 seconds are allowed here. Each session, including the one that did not ask,
			// is expected to receive a get reply carrying the version.
			assertEquals("get", a.next(30).get("action").getAsString());
			assertTrue(result(b.next(10), "get").has("version"));
		}
	}

	@Test
	public void deleteDevicesRemovesThemAndTellsTheSessions() throws Exception {
		try (Page page = login("admin", "admin")) {
			// The reply is expected to list the deleted ids, followed by a separate text reply.
			// The device must be gone from DBCore's map and from the database, together with its
			// envelopes.
			assertEquals("[3]", result(page.ask("delete", "{'devices':[3]}"), "delete").get("devices").toString());
			assertEquals("Приборы удалены", text(page.next(10)));
			assertNull(DBCore.getDevices().get(3L));
			assertEquals("0", query("SELECT COUNT(*) FROM devices WHERE id = 3"));
			assertEquals("0", query("SELECT COUNT(*) FROM envelopes WHERE device_id = 3"));
		}
	}
}
