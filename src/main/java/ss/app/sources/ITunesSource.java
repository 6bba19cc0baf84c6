/*
 * An XML-backed source for the local iTunes library. checkITunesConnection and periodicTask both
 * re-import the XML only when its modification time differs from the one recorded at the last
 * import, so repeated calls stay cheap. The connection check also records its outcome in
 * connectionOK and reports it through the message boxes. The action queue is built with this
 * source, so changes it carries refer to this library.
 */
package ss.app.sources;

import java.util.ArrayList;

import org.eclipse.swt.SWT;

import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.itunes.ITunesActionQueue;
import ss.playlists.Playlist;
import ss.progress.IProgress;
import ss.progress.NullProgressTask;
import ss.sources.SourceKind;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.util.NVP;

/**
 * The local iTunes library, read from the XML file iTunes writes.
 */
public class ITunesSource extends XMLSource {

	ITunesActionQueue actionQueue = new ITunesActionQueue(this);
	boolean checkInProgress = false;
	boolean connectionOK = false;

	public ITunesSource() {
		this(0);
	}

	public ITunesSource(int side) {
		super(side);
	}

	@Override
	public boolean isITunesSource() {
		return true;
	}

	@Override
	public SourceKind getKind() {
		return SourceKind.kITunesLibrary;
	}

	public ITunesActionQueue getITunesUpdater() {
		return actionQueue;
	}

	public String iTunesInfo() {
		return activeXMLPath();
	}

	@Override
	public ArrayList<NVP> getLibraryInfo() {
		ArrayList<NVP> list = super.getLibraryInfo();
		list.add(new NVP("iTunes", iTunesInfo()));
		return list;
	}

	/**
	 * "" when the library is usable (re-imported when its XML changed), else the message.
	 */
	public String checkITunesConnection(IProgress progress, boolean waitXML, boolean alertOnSuccess, boolean alertOnFailure) {
		// A missing XML file already yields a message here, so no import is tried in that case.
		String msg = quickValidate();
		try {
			if (msg.isEmpty() && checkXMLChanged())
				importITunesXML(true, progress);
		} catch (Exception e) {
			// A failed re-import turns an empty message into an error, so the check reports
			// failure.
			msg = "Unable to read " + activeXMLPath() + ": " + e.getMessage();
		}
		// The result is recorded before any alert, whatever the alert flags say.
		connectionTested(msg.isEmpty());
		if (msg.isEmpty() && alertOnSuccess)
			MessageBoxFactory.showGeneral(GUI.shell, SWT.ICON_INFORMATION, "Success!", "The iTunes library is readable.");
		else if (!msg.isEmpty() && alertOnFailure)
			MessageBoxFactory.showError(GUI.shell, msg);
		return msg;
	}

	public void connectionTested(boolean ok) {
		connectionOK = ok;
	}

	/**
	 * The master playlist, or null.
	 */
	public Playlist getMainLibrary() {
		for (Playlist p : playlists)
			if (p.isMaster())
				return p;
		return null;
	}

	@Override
	public void periodicTask() {
		try {
			if (checkXMLChanged())
				importITunesXML(true, new NullProgressTask());
		} catch (Exception e) {
			// Errors are only logged so the periodic loop keeps running. importedModified is set
			// only after a successful setLibrary, so the next tick tries the import again.
			log.report(e, "re-import failed");
		}
	}

	/**
	 * Takes the tracks flagged kOnCloud out of the library and returns them.
	 */
	protected ArrayList<Track> deleteCloudTracks(ArrayList<Track> list, IProgress task) throws Exception {
		// Only tracks in the given list are considered; flagged tracks that are in the library but
		// not in the list stay.
		ArrayList<Track> out = new ArrayList<>();
		for (Track t : list)
			if (t.getFlag(TrackFlag.kOnCloud))
				out.add(t);
		// removeAll drops every library entry equal to a collected track.
		tracks.removeAll(out);
		return out;
	}
}
