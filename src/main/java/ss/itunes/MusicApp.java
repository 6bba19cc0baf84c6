/*
 * Static flags for whether the Music app is in use and for Mac debug mode.
 */
package ss.itunes;

import ss.platform.Platform;
import ss.supersync.SuperSyncConstants;

public class MusicApp {

	static boolean isMusicApp = false;

	public static void setIsMusicApp(boolean b) {
		isMusicApp = b;
	}

	public static boolean isDebugOnMac() {
		return Platform.isMac() && SuperSyncConstants.supersync_dev_only;
	}
}
