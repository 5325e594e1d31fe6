/*
 * Mutable per-session record kept in NetFactoryGate's map: the logged-in user, the selected
 * device, the envelope ident and the feature flags.
 */
package kros.gate.http;

import kros.common.interfaces.IKrosGateUser;

// what the gate keeps for a web session
public class SessionData {
	private IKrosGateUser user;
	/**
	 * Stays 0 until a device is chosen; sendEnvelopes queries with this id.
	 */
	private long deviceID;
	private String envIdent;
	/**
	 * All four flags are false until set.
	 */
	private boolean enableEvents, enableConfig, enableCodes, enableUpdate;

	public IKrosGateUser getUser() {
		return user;
	}

	public void setUser(IKrosGateUser user) {
		this.user = user;
	}

	public long getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(long deviceID) {
		this.deviceID = deviceID;
	}

	public String getEnvIdent() {
		return envIdent;
	}

	public void setEnvIdent(String envIdent) {
		this.envIdent = envIdent;
	}

	public void setEnableEvents(boolean enableEvents) {
		this.enableEvents = enableEvents;
	}

	public void setEnableConfig(boolean enableConfig) {
		this.enableConfig = enableConfig;
	}

	public boolean getEnableCodes() {
		return enableCodes;
	}

	public void setEnableCodes(boolean enableCodes) {
		this.enableCodes = enableCodes;
	}

	public boolean getEnableUpdate() {
		return enableUpdate;
	}

	public void setEnableUpdate(boolean enableUpdate) {
		this.enableUpdate = enableUpdate;
	}
}
