/*
 * A device built from one row of the devices table. The CID channel holds its number, and the PK4
 * channel holds its ident and cipher key. Setters change only the object, and signalUpdate writes
 * oid, imei and description back through DBCore.execute. getNumber turns the stored oid into its
 * shown form with WebSocketToolbox.makeOid.
 */
package kros.gate.primitives;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kros.common.enums.ChannelType;
import kros.common.enums.FaultStatus;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IDevice;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.CommandDescriptor;
import kros.gate.http.WebSocketToolbox;

// an alarm panel: CID channel holds its number (oid), PK4 channel its ident (id6) and cipher key
public class Device implements IDevice {
	private final long id;
	private final String type;
	private String imei, description;
	private final FaultStatus faultStatus;
	private boolean dropConfig;
	/**
	 * Concurrent, so commands can be added and taken from different threads.
	 */
	private final Queue<CommandDescriptor> commandsQueue = new ConcurrentLinkedQueue<CommandDescriptor>();
	/**
	 * The constructor puts both channel types, so getChannel never returns null.
	 */
	private final Map<ChannelType, IChannel> channels = new EnumMap<ChannelType, IChannel>(ChannelType.class);

	public Device(ResultSet rs) throws SQLException {
		id = rs.getLong("id");
		type = rs.getString("type");
		imei = rs.getString("imei");
		description = rs.getString("description");
		// The fault text must be exactly "Normal" or "Fault", or valueOf throws and the load
		// fails.
		faultStatus = FaultStatus.valueOf(rs.getString("fault"));
		channels.put(ChannelType.CID, new Channel());
		channels.put(ChannelType.PK4, new Channel());
		// Stored as a Long, which getNumber and signalUpdate read back.
		channels.get(ChannelType.CID).setParameter("oid", rs.getLong("oid"));
		channels.get(ChannelType.PK4).setParameter("id6", rs.getLong("id6"));
		channels.get(ChannelType.PK4).setParameter("keyCipher", rs.getBytes("key_cipher"));
	}

	public void signalUpdate() throws SQLException {
		// The type, fault, id6 and cipher key are not written here.
		DBCore.execute("UPDATE devices SET oid = ?, imei = ?, description = ? WHERE id = ?",
				getChannel(ChannelType.CID).getParameter("oid"), imei, description, id);
	}

	// the number as shown
	public String getNumber() {
		// Example: oid 4660 gives "1234" in hex mode and "4660" in decimal mode.
		return WebSocketToolbox.makeOid(String.valueOf(getChannel(ChannelType.CID).getParameter("oid")));
	}

	public long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public FaultStatus getFaultStatus() {
		return faultStatus;
	}

	public Queue<CommandDescriptor> getCommandsQueue() {
		return commandsQueue;
	}

	public void setDropConfig(boolean dropConfig) {
		this.dropConfig = dropConfig;
	}

	public IChannel getChannel(ChannelType type) {
		return channels.get(type);
	}
}
