package kros.common.enums;

// kind of web client: the gate's own page or WebArm
public enum WebConnectType {
	/**
	 * Sessions are told apart by the user's isWebArmUser flag.
	 */
	Gate, WebArm
}
