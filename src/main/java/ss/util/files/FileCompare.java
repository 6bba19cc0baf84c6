/*
 * Reports the first index where two file paths differ, and the rest of each path from there.
 */
package ss.util.files;

import java.io.File;

public class FileCompare {

	/**
	 * Says where the two paths first differ.
	 */
	public static String compareFilePaths(File a, File b) {
		String pa = String.valueOf(a), pb = String.valueOf(b);
		int i = 0;
		while (i < pa.length() && i < pb.length() && pa.charAt(i) == pb.charAt(i))
			i++;
		// "/a/bc" against "/a/bd" gives "paths differ at 4: 'c' vs 'd'", and a null path prints as
		// "null".
		return "paths differ at " + i + ": '" + pa.substring(i) + "' vs '" + pb.substring(i) + "'";
	}
}
