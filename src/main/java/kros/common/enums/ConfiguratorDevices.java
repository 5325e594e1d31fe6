package kros.common.enums;

import java.util.ArrayList;
import java.util.List;

// device types whose EC group ends a configuration
public enum ConfiguratorDevices {
	S812, S2812;

	/**
	 * Constant names in declaration order, e.g. [S812, S2812], in a new list on each call.
	 */
	public static List<String> getDevices() {
		List<String> names = new ArrayList<String>();
		for (ConfiguratorDevices d : values()) {
			names.add(d.name());
		}
		return names;
	}
}
