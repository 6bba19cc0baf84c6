/*
 * Imports the Music app's library: it asks the helper process for library JSON, parses it with
 * ITunesJSONReader and installs the result in the given source. The track and playlist counts it
 * keeps are what inspect reports.
 */
package ss.app.sources;

import org.json.JSONObject;

import ss.itunes.ITunesJSONReader;

/**
 * Reads the Music app's library into a MusicSource.
 */
public class AppleMusicImport {

	final MusicSource source;
	int trackCount = 0;
	int playlistCount = 0;

	public AppleMusicImport(MusicSource source) {
		this.source = source;
	}

	public JSONObject getLibraryData() throws Exception {
		return AppleMusicProcess.getInstance().library();
	}

	public void doImport() throws Exception {
		ITunesJSONReader r = new ITunesJSONReader(getLibraryData(), source.getSourceID());
		source.setLibrary(r);
		// Both counts stay 0 until doImport succeeds, so inspect reports zeros before then.
		trackCount = r.getTracks().size();
		playlistCount = r.getPlaylists().size();
	}

	public String inspect() {
		return "tracks=" + trackCount + " playlists=" + playlistCount;
	}
}
