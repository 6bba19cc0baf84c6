package ss.gui;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

import ss.app.sources.NetSource;
import ss.sources.Source;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;

/**
 * The application; the server build has no window.
 */
public class SuperSyncApp {

	public static Shell shell = null;
	public static SuperSyncApp instance;

	boolean ignoreAllAppleScriptErrors = false;

	public SuperSyncApp() {
		instance = this;
	}

	public boolean getIgnoreAllAppleScriptErrors() {
		return ignoreAllAppleScriptErrors;
	}

	/**
	 * Returns the previous value.
	 */
	public boolean setIgnoreAllAppleScriptErrors(boolean b) {
		boolean old = ignoreAllAppleScriptErrors;
		ignoreAllAppleScriptErrors = b;
		return old;
	}

	/**
	 * Copies each track to the other side. A refused track is flagged kCopySkipped, a failed one
	 * kCopyError; the others go on.
	 */
	public void syncTracks(ArrayList<Track> list) throws Exception {
		for (Track t : list) {
			try {
				String err = copyTrack(t);
				if (!err.isEmpty()) {
					t.setFlag(TrackFlag.kCopySkipped, true);
					System.err.println("Skipped " + t + ": " + err);
				}
			} catch (Exception e) {
				t.setFlag(TrackFlag.kCopyError, true);
				System.err.println("Copy failed " + t + ": " + e);
			}
		}
	}

	/**
	 * Puts the track's file in the destination's main music folder (or uploads it), then has the
	 * destination add a track with the same metadata: "" or why it refused.
	 */
	String copyTrack(Track t) throws Exception {
		Source from = Source.getSource(t.side);
		Source dest = Source.getSource(1 - t.side);
		Track copy = new Track(dest.getSourceID());
		for (Map.Entry<TrackElement, Comparable<?>> e : t.getMeta().entrySet())
			if (e.getKey() != TrackElement.kPersistentID && e.getKey() != TrackElement.kTrackID && e.getKey() != TrackElement.kLocation)
				copy.setMeta(e.getKey(), e.getValue());
		copy.setFlag(TrackFlag.kHasVideo, t.getFlag(TrackFlag.kHasVideo));
		copy.setKind(t.getKind());
		if (dest instanceof NetSource) {
			copy.setFile(t.getFileExists());
		} else {
			String url = t.getURL();
			String name = t.getFile() != null ? t.getFile().getName() : URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
			File target = new File(dest.getMainDirectoryPath(), name);
			if (from instanceof NetSource)
				((NetSource) from).download(t, target);
			else
				Files.copy(t.getFile().toPath(), target.toPath());
			copy.setFile(target);
		}
		return dest.takeNewUpload(copy);
	}
}
