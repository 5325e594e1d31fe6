// Stand-in for the alarm panels on the other end of the link (they can't be had here): it watches every
// device's commands queue and answers GetConfig with the parameters in stubs/kros/device/panel.properties.
package kros.device;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import config_parser.ValueDescription;
import kros.common.enums.Command;
import kros.common.interfaces.IDevice;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.CommandDescriptor;
import kros.common.toolbox.Log;
import kros.device.rc.pk.library.BoxForConfiguratorSingleton;
import kros.gate.Gate;

public class DeviceStandIn implements Runnable {

	// starts the stand-in, then the gate
	public static void main(String[] args) throws Exception {
		Thread thread = new Thread(new DeviceStandIn(), "device stand-in");
		thread.setDaemon(true);
		thread.start();
		Gate.main(args);
	}

	public void run() {
		while (true) {
			try {
				for (IDevice dev : DBCore.getDevices().values()) {
					CommandDescriptor cd;
					while ((cd = dev.getCommandsQueue().poll()) != null) {
						if (cd.getCommand() == Command.GetConfig) {
							answerConfig(dev.getId());
						}
					}
				}
				Thread.sleep(200);
			} catch (Exception ex) {
				Log.log("stand-in", "Device stand-in error").error(ex, ex);
			}
		}
	}

	// puts the parameters, "key=value,sub1,sub2", into the device's configuration
	private void answerConfig(long id) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(Paths.get("stubs/kros/device/panel.properties"), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		Map<String, ValueDescription> config = BoxForConfiguratorSingleton.getInstance().getConfigDevices(id);
		for (String key : p.stringPropertyNames()) {
			String[] parts = p.getProperty(key).split(",");
			List<ValueDescription> subValues = new ArrayList<ValueDescription>();
			for (int i = 1; i < parts.length; i++) {
				subValues.add(new ValueDescription(parts[i].trim(), new ArrayList<ValueDescription>()));
			}
			config.put(key, new ValueDescription(parts[0].trim(), subValues));
		}
	}
}
