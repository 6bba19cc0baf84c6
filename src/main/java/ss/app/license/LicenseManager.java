package ss.app.license;

import java.util.Map;

import ss.supersync.JSONPrefs;

/**
 * Reads the stored licence (license.json in the prefs folder); it makes none.
 */
public class LicenseManager {

	static LicenseManager instance = new LicenseManager();

	public static LicenseManager getInstance() {
		return instance;
	}

	/**
	 * That feature of the stored licence, null without one.
	 */
	public String getFeature(String name) {
		try {
			Map<?, ?> m = JSONPrefs.instance.loadPrefs("license.json", Map.class);
			return m == null || m.get(name) == null ? null : m.get(name).toString();
		} catch (Exception e) {
			return null;
		}
	}
}
