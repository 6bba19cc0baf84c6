/*
 * Static platform checks: a headless flag set at startup, OS tests read from os.name, and an
 * assertion that the code is not running on the thread named main.
 */
package ss.platform;

public class Platform {

	static boolean headless = false;

	public static boolean isHeadless() {
		return headless;
	}

	public static void setHeadless(boolean b) {
		headless = b;
	}

	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static void assertNotMainThread() {
		assert (!Thread.currentThread().getName().equals("main"));
	}
}
