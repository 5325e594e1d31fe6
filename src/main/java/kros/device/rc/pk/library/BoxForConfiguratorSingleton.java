package kros.device.rc.pk.library;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import config_parser.ValueDescription;

// configuration parameters received from each device, by device id
public class BoxForConfiguratorSingleton {
	private static final BoxForConfiguratorSingleton instance = new BoxForConfiguratorSingleton();

	private final Map<Long, Map<String, ValueDescription>> devices = new ConcurrentHashMap<Long, Map<String, ValueDescription>>();

	public static BoxForConfiguratorSingleton getInstance() {
		return instance;
	}

	// the device's live parameters, created empty when absent
	public Map<String, ValueDescription> getConfigDevices(long id) {
		// Atomic: concurrent first calls share one map. The inner map is concurrent because it is
		// returned live.
		return devices.computeIfAbsent(id, k -> new ConcurrentHashMap<String, ValueDescription>());
	}

	public void removeDevice(long id) {
		// The next getConfigDevices call starts again from an empty map.
		devices.remove(id);
	}
}
