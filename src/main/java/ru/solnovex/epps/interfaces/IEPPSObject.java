/*
 * Declares a contract for objects that pack themselves into an EPPSBuffer using a time zone, apply
 * an incoming buffer for an identifier and version, and report their type and identifying string.
 */
package ru.solnovex.epps.interfaces;

import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

public interface IEPPSObject {

	public EPPSBuffer pack(TimeZone timezone);

	public Map<String, EPPSObjectType> apply(UUID identifier, long version, TimeZone timezone, EPPSBuffer etpPacket);

	public EPPSObjectType type();
	
	public String ident();

}
