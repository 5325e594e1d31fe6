/*
 * A device's fault state, read from its row by exact name.
 */
package kros.common.enums;

public enum FaultStatus {
	Normal, Fault
}
