/*
 * Converts between a comma-separated port interval text and the list of ports it covers.
 */
package kros.device.rc.pk.library;

import java.util.ArrayList;
import java.util.List;

// port intervals: "30000-30002, 30005" <-> [30000, 30001, 30002, 30005]
public class Toolbox {

	public static List<Integer> expandInterval(String interval) {
		List<Integer> list = new ArrayList<Integer>();
		// Blank parts are skipped, so "" gives an empty list. A part without '-' serves as both
		// bounds, and a first bound above the last adds nothing.
		for (String part : interval.split(",")) {
			if (part.isBlank()) {
				continue;
			}
			String[] bounds = part.split("-");
			int first = Integer.parseInt(bounds[0].trim());
			int last = Integer.parseInt(bounds[bounds.length - 1].trim());
			for (int i = first; i <= last; i++) {
				list.add(i);
			}
		}
		return list;
	}

	public static String collapseInterval(List<Integer> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			int first = list.get(i);
			// Runs of consecutive values collapse, so [1, 2, 3, 5] gives "1-3, 5". The list must
			// be ascending for runs to form, and an empty list gives "".
			while (i + 1 < list.size() && list.get(i + 1) == list.get(i) + 1) {
				i++;
			}
			sb.append(sb.length() > 0 ? ", " : "").append(first).append(list.get(i) > first ? "-" + list.get(i) : "");
		}
		return sb.toString();
	}
}
