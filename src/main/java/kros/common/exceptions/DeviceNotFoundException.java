/*
 * Checked exception thrown when a device id has no loaded device.
 */
package kros.common.exceptions;

public class DeviceNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeviceNotFoundException(String message) {
		super(message);
	}
}
