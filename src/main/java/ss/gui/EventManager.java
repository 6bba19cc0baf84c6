package ss.gui;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Shell;

import ss.app.sources.ITunesSource;
import ss.gui.progress.ProgressDialog;
import ss.playlists.Playlist;
import ss.progress.IProgress;
import ss.progress.ProgressTask;
import ss.sources.Source;
import ss.tracks.Track;

public class EventManager {

	public static EventManager instance = new EventManager();

	/**
	 * Each playlist goes to the other side, where the playlist of the same name (made when missing)
	 * gets that side's tracks matching the playlist's; tracks with no match are left out.
	 */
	public void syncPlaylists(ArrayList<Playlist> list, IProgress progress) throws InterruptedException {
		for (Playlist p : list) {
			Source dest = Source.getSource(1 - p.source);
			progress.setTask("Sync playlist", p.getName());
			Playlist target = null;
			for (Playlist o : dest.getPlaylists())
				if (o.getName().equals(p.getName()))
					target = o;
			if (target == null) {
				target = new Playlist(dest.getSourceID());
				target.setName(p.getName());
				dest.getPlaylists().add(target);
			}
			ArrayList<Track> tracks = new ArrayList<>();
			for (Track t : p.getTracks()) {
				Track m = dest.findMatch(t);
				if (m != null)
					tracks.add(m);
			}
			target.setTracks(tracks);
		}
	}

	/**
	 * When the local source is an iTunes source, checks its connection and throws its message.
	 */
	public void waitForITunes(ProgressTask task) throws Exception {
		if (Source.getLocal() instanceof ITunesSource) {
			String msg = ((ITunesSource) Source.getLocal()).checkITunesConnection(task, true, false, false);
			if (!msg.isEmpty())
				throw new Exception(msg);
		}
	}

	public void doProgressTask(Shell s, ProgressTask task) throws Exception {
		ProgressDialog.doProgressTask(s, task);
	}
}
