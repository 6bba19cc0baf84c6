/*
 * Auto-sync modes; getDisplayName shows Tracks_And_Playlists as "Tracks and Playlists".
 */
package ss.app.automate;

public enum AutoSyncMode {
	Off, Tracks, Tracks_And_Playlists;

	public String getDisplayName() {
		return name().replace("_And_", " and ");
	}
}
