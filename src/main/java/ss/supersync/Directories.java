package ss.supersync;

import java.io.File;

/**
 * The data folder (setting ss.home, default ~/.supersync) and the folders in it.
 */
public class Directories {

	public static Directories instance = new Directories();

	File home() {
		return new File(System.getProperty("ss.home", new File(System.getProperty("user.home"), ".supersync").getPath()));
	}

	File dir(String name) {
		File f = new File(home(), name);
		f.mkdirs();
		return f;
	}

	public File getPrefsDir() {
		return dir("prefs");
	}

	public File getLogDir() {
		return dir("logs");
	}
}
