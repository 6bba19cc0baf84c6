package ss.util;

public class StringUtil {

	/**
	 * Breaks the text into lines of at most width characters, at spaces.
	 */
	public static String wrap(String s, int width) {
		StringBuilder out = new StringBuilder();
		int len = 0;
		for (String w : s.split(" ")) {
			if (len > 0 && len + 1 + w.length() > width) {
				out.append('\n');
				len = 0;
			} else if (len > 0) {
				out.append(' ');
				len++;
			}
			out.append(w);
			len += w.length();
		}
		return out.toString();
	}
}
