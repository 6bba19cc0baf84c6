/*
 * Loads and saves settings objects with Gson, as JSON files named in the prefs folder. A missing
 * file loads as null. A failed save prints its stack trace instead of throwing.
 */
package ss.supersync;

import java.io.File;

import com.google.gson.GsonBuilder;

import ss.util.files.FileUtil;

/**
 * Settings objects kept as JSON files in the prefs folder.
 */
public class JSONPrefs {

	public static JSONPrefs instance = new JSONPrefs();

	public <T> T loadPrefs(String name, Class<T> c) throws Exception {
		File f = new File(Directories.instance.getPrefsDir(), name);
		if (!f.exists())
			return null;
		return new GsonBuilder().create().fromJson(FileUtil.readFileAsString(f), c);
	}

	public void savePrefs(String name, Object o) {
		try {
			FileUtil.writeFile(new File(Directories.instance.getPrefsDir(), name), new GsonBuilder().setPrettyPrinting().create().toJson(o), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
