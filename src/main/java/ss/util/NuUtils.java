/*
 * Small helpers: one formats a date as "yyyy-MM-dd HH:mm:ss" in the default time zone, the other
 * prints a map's entries to stderr.
 */
package ss.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class NuUtils {

	public static String shortDateTime(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	public static void inspectMap(Map<?, ?> map) {
		for (Map.Entry<?, ?> e : map.entrySet())
			System.err.println(e.getKey() + "=" + e.getValue());
	}
}
