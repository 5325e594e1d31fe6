/*
 * Holds the one JDBC connection and in-memory maps of users, devices and sensors, each keyed by
 * its id column. connect must run first: it opens the connection, runs the schema script and fills
 * the maps. Other classes then read and change the maps directly through the getters. execute runs
 * parameterized writes on the same connection, and MD5 gives lower-case hex digests.
 */
package kros.common.server.toolbox;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kros.common.interfaces.IDevice;
import kros.common.interfaces.IKrosGateUser;
import kros.gate.primitives.Device;
import kros.gate.primitives.Sensor;
import kros.gate.primitives.User;

// the gate's embedded database and the users, devices and sensors loaded from it
public class DBCore {
	/**
	 * Null until connect runs; getConnection and execute depend on it.
	 */
	private static Connection connection;
	/**
	 * Concurrent maps, so entries can be read and changed from several threads without extra
	 * locking.
	 */
	private static final Map<Long, IKrosGateUser> users = new ConcurrentHashMap<Long, IKrosGateUser>();
	private static final Map<Long, IDevice> devices = new ConcurrentHashMap<Long, IDevice>();
	private static final Map<Long, Sensor> sensors = new ConcurrentHashMap<Long, Sensor>();

	// opens the database, creates its tables and loads users, devices and sensors
	public static void connect(String url) throws SQLException {
		connection = DriverManager.getConnection(url, "sa", "");
		try (Statement st = connection.createStatement()) {
			// RUNSCRIPT is the H2 command that executes the SQL file found on the classpath. It
			// runs before the selects so that the tables exist.
			st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
			// Rows flagged deleted never enter the users map.
			try (ResultSet rs = st.executeQuery("SELECT * FROM users WHERE NOT deleted")) {
				while (rs.next()) {
					users.put(rs.getLong("id"), new User(rs));
				}
			}
			try (ResultSet rs = st.executeQuery("SELECT * FROM devices")) {
				while (rs.next()) {
					// Each Device builds its channels from the row inside its constructor.
					devices.put(rs.getLong("id"), new Device(rs));
				}
			}
			try (ResultSet rs = st.executeQuery("SELECT * FROM sensors")) {
				while (rs.next()) {
					sensors.put(rs.getLong("id"), new Sensor(rs));
				}
			}
		}
	}

	public static Connection getConnection() {
		return connection;
	}

	// runs a statement with its values as parameters; returns the generated id of an insert, else 0
	public static long execute(String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters are numbered from 1, so values[0] fills the first '?'. For
				// example, execute("DELETE FROM devices WHERE id = ?", 5L) binds 5 to it.
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				// An UPDATE or DELETE yields no generated key, so the result is 0; an INSERT gives
				// the new row's first key column.
				return keys.next() ? keys.getLong(1) : 0;
			}
		}
	}

	public static Map<Long, IKrosGateUser> getUsers() {
		return users;
	}

	public static Map<Long, IDevice> getDevices() {
		return devices;
	}

	public static Map<Long, Sensor> getSensors() {
		return sensors;
	}

	// lower-case hex MD5 of the text
	public static String MD5(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		// Signum 1 keeps the number positive, and %032x restores the leading zeros that BigInteger
		// drops, so the result is always 32 hex digits.
		return String.format("%032x", new BigInteger(1, digest));
	}
}
