/*
 * Contract for a device the gate holds: its identity and shown fields, its fault state, a queue of
 * pending commands and one channel per channel type. The setters change only the object until
 * signalUpdate writes it.
 */
package kros.common.interfaces;

import java.sql.SQLException;
import java.util.Queue;

import kros.common.enums.ChannelType;
import kros.common.enums.FaultStatus;
import kros.common.toolbox.CommandDescriptor;

public interface IDevice {

	public long getId();

	public String getType();

	public String getNumber();

	public String getImei();

	public void setImei(String imei);

	public String getDescription();

	public void setDescription(String description);

	public FaultStatus getFaultStatus();

	public Queue<CommandDescriptor> getCommandsQueue();

	public void setDropConfig(boolean dropConfig);

	public IChannel getChannel(ChannelType type);

	// saves the device
	public void signalUpdate() throws SQLException;
}
