package kros.common.interfaces;

// a device channel: a map of parameters
public interface IChannel {

	/**
	 * In Channel, a name that was never set gives null. Callers cast the value.
	 */
	public Object getParameter(String name);

	public void setParameter(String name, Object value);
}
