/*
 * Reads the system clock, either as a Date or as a Timestamp for SQL columns such as a user's last
 * activity.
 */
package kros.common.toolbox;

import java.sql.Timestamp;
import java.util.Date;

// the system clock
public class AtomTime {

	public static Date now() {
		return new Date();
	}

	public static Timestamp currentTime() {
		return new Timestamp(System.currentTimeMillis());
	}
}
