package kros.envelope.enums;

// panel events with their codes; a blocked event is not broadcast
public enum Event {
	Alarm(1), Fault(2), Restore(3), Arm(4), Disarm(5);

	private final int code;
	/**
	 * Volatile: Broadcasts.start sets it, and other threads may read it.
	 */
	private volatile boolean blocked;

	Event(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * An unknown code gives null.
	 */
	public static Event getValue(int code) {
		for (Event event : values()) {
			if (event.code == code) {
				return event;
			}
		}
		return null;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}
}
