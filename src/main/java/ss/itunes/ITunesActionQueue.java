package ss.itunes;

import org.json.JSONObject;

import ss.app.sources.AppleMusicProcess;
import ss.app.sources.ITunesSource;
import ss.progress.IProgress;
import ss.sources.Source;
import ss.tracks.Track;
import ss.tracks.TrackElement;

/**
 * Carries changes to the music app's library.
 */
public class ITunesActionQueue {

	final ITunesSource source;

	public ITunesActionQueue(ITunesSource source) {
		this.source = source;
	}

	/**
	 * Adds the track's file to the app and gives the track the app's persistent ID: "" or the error.
	 */
	public String addTrackBlock(Track t) throws Exception {
		if (t.getFileExists() == null)
			return "No file for " + t;
		JSONObject r = AppleMusicProcess.getInstance().add(t.getFile());
		t.setMeta(TrackElement.kPersistentID, r.getString("persistentID"));
		t.setMeta(TrackElement.kTrackID, r.getInt("trackID"));
		AppleMusicProcess.getInstance().update(t.getPersistentID(), metadata(t));
		return "";
	}

	/**
	 * Sends the track's metadata to the app.
	 */
	public void updateChangedTrack(Track t, IProgress task) throws Exception {
		AppleMusicProcess.getInstance().update(t.getPersistentID(), metadata(t));
	}

	static JSONObject metadata(Track t) {
		JSONObject j = Source.trackJSON(t);
		for (TrackElement e : new TrackElement[] { TrackElement.kPersistentID, TrackElement.kTrackID, TrackElement.kLocation })
			j.remove(e.xmlName());
		return j;
	}
}
