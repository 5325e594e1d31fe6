/*
 * Holds one row of the sensors table. The id, device id and number are fixed when the row is read.
 * Only the description can change, and update() writes it back to the row with the same id.
 */
package kros.gate.primitives;

import java.sql.ResultSet;
import java.sql.SQLException;

import kros.common.server.toolbox.DBCore;

// a section (sensor) of a device
public class Sensor {
	private final long id, deviceId;
	private final int number;
	private String description;

	public Sensor(ResultSet rs) throws SQLException {
		id = rs.getLong("id");
		deviceId = rs.getLong("device_id");
		number = rs.getInt("number");
		description = rs.getString("description");
	}

	/**
	 * Only the description column is written, so the other fields cannot be changed through this
	 * class.
	 */
	public void update() throws SQLException {
		DBCore.execute("UPDATE sensors SET description = ? WHERE id = ?", description, id);
	}

	public long getId() {
		return id;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public int getNumber() {
		return number;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
