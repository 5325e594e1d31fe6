package kros.common.toolbox;

import kros.common.enums.Command;

// a command queued for a device, with its parameter
public class CommandDescriptor {
	private final Command command;
	private final int parameter;

	public CommandDescriptor(Command command) {
		this(command, 0);
	}

	/**
	 * The parameter defaults to 0 when only the command is given.
	 */
	public CommandDescriptor(Command command, int parameter) {
		this.command = command;
		this.parameter = parameter;
	}

	public Command getCommand() {
		return command;
	}
}
