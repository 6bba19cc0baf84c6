package ss.itunes;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ITunesUtil {

	public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * The XML library iTunes keeps in the user's Music folder; null when mustExist and it is missing.
	 */
	public static File getDefaultXMLFile(boolean mustExist) {
		File f = new File(System.getProperty("user.home"), "Music/iTunes/iTunes Library.xml");
		return mustExist && !f.exists() ? null : f;
	}
}
