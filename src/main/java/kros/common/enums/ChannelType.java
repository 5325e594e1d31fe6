package kros.common.enums;

// channels of a device
public enum ChannelType {
	/**
	 * Device keeps its number (oid) on CID, and its ident (id6) and cipher key on PK4.
	 */
	CID, PK4
}
