/*
 * Looks devices up by id in DBCore's map and turns a missing id into a checked exception, so
 * callers never receive null.
 */
package kros.gate.factory;

import kros.common.exceptions.DeviceNotFoundException;
import kros.common.interfaces.IDevice;
import kros.common.server.toolbox.DBCore;

// finds the gate's devices
public class Devices {
	private static final Devices instance = new Devices();

	public static Devices getInstance() {
		return instance;
	}

	public IDevice get(long id) throws DeviceNotFoundException {
		IDevice dev = DBCore.getDevices().get(id);
		if (dev == null) {
			throw new DeviceNotFoundException("Device " + id + " not found");
		}
		return dev;
	}
}
