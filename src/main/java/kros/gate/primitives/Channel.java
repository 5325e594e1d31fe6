/*
 * A name-to-value map behind IChannel whose two methods lock the instance; an unknown name reads
 * as null.
 */
package kros.gate.primitives;

import java.util.HashMap;
import java.util.Map;

import kros.common.interfaces.IChannel;

// a device channel's parameters
public class Channel implements IChannel {
	private final Map<String, Object> parameters = new HashMap<String, Object>();

	public synchronized Object getParameter(String name) {
		return parameters.get(name);
	}

	public synchronized void setParameter(String name, Object value) {
		parameters.put(name, value);
	}
}
