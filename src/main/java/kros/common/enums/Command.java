package kros.common.enums;

// commands queued for a device
public enum Command {
	/**
	 * The only command. CommandDescriptor pairs it with an int parameter.
	 */
	GetConfig
}
