/*
 * Supplies a macOS library source that reads from Apple's Music application instead of an iTunes
 * XML file. Library data comes through an AppleMusicImport importer. Uploads and changed tracks go
 * out through the iTunes action queue. Imports run from postInit, from importITunesXML and from
 * checkITunesConnection, which periodicTask calls; an AtomicBoolean makes overlapping callers skip
 * instead of waiting. The lastImport and last_info fields record import timing for getLibraryInfo,
 * and every XML-related override reports that no XML file exists.
 */
package ss.app.sources;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;

import ss.gui.SWTAsync;
import ss.gui.controls.MessageBoxFactory;
import ss.itunes.ITunesActionQueue;
import ss.itunes.MusicApp;
import ss.platform.Platform;
import ss.progress.IProgress;
import ss.progress.NullProgressTask;
import ss.sources.Source;
import ss.sources.SourceKind;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackManager;
import ss.util.NVP;
import ss.util.NuUtils;
import ss.util.StringUtil;
import ss.util.log.DebugLog;

public class MusicSource extends ITunesSource {
	
	/**
	 * Timing message of the last completed import, shown as "Import Info"; it stays empty until an
	 * import finishes.
	 */
	String last_info="";
	/**
	 * Starts at construction time, so before any import the "Last Import" age is measured from
	 * construction.
	 */
	long lastImport = System.currentTimeMillis();

	@Override
	public ArrayList<NVP> getLibraryInfo() {
		ArrayList<NVP> list = super.getLibraryInfo();
		list.add(new NVP("Last Import",getLastImportString()));
		list.add(new NVP("Import Info",last_info));
		list.add(new NVP("Music Importer", importer.inspect()));
		return list;
	}

	private String getLastImportString() {
		// Integer division truncates to whole seconds, e.g. 2500 ms elapsed gives "2 seconds ago".
		long delta = (System.currentTimeMillis()-lastImport)/1000;
		Date d = new Date(lastImport);
		return ""+ delta + " seconds ago at " + NuUtils.shortDateTime(d);		
	}

	public MusicSource(int src) throws Exception {
		super(src);
		assert(Platform.isMac());
		// Sets a static flag on MusicApp before any import can run.
		MusicApp.setIsMusicApp(true);
		disallowFormat(MediaKind.Format.kM4BFormat);
	}
	
	@Override
	public void postInit(IProgress p) throws Exception{
		super.postInit(p);
		// The base initialisation runs first, then the library is imported so tracks are available
		// right after init.
		importLibrary();
	}

	/**
	 * Left empty because the library comes from the importer, not from XML.
	 */
	@Override
	public void doInitialXMLImport() throws Exception {
	}

	 
	
	@Override
	public boolean supportedMediaKind(MediaKind k) {
		boolean s = super.supportedMediaKind(k);
		if (s) {
			// Video kinds are refused even when the base source accepts them; kinds the base
			// rejects stay rejected.
			if (k.isVideoKind()) {
				s = false;
			}
		}
		return s;
	}
	
	/**
	 * import and upload control methods
	 */

	final AppleMusicImport importer = new AppleMusicImport(this);

	/** 
	 * get new json formatted track and playlist info from Music
	 * @return the library data
	 * @throws Exception
	 */
	public final JSONObject getLibraryJSON() throws Exception {
			return importer.getLibraryData();
	}

	public String test() throws Exception {
		return AppleMusicProcess.getInstance().ping().toString();
	}

	@Override
	public void updateChangedTrack(Track t, IProgress task) throws Exception {
		// With no action queue the change is not forwarded anywhere.
		if (actionQueue !=null) {
			actionQueue.updateChangedTrack(t, task);
		}
	}

	@Override
	public String takeNewUpload(Track t) {
		ITunesActionQueue updater = getITunesUpdater();
		try {
			// An empty string means success; a non-empty message is rethrown so the catch reports
			// it as "Upload failed: ...". Only a successful add reaches TrackManager.
			String err =  updater.addTrackBlock(t);
			if (!err.isEmpty()) {
				throw new Exception(err);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "Upload failed: " + e.getMessage();
		}
		System.out.println("Uploaded:" + t + ", " + t.getPersistentID());
		return TrackManager.instance.takeNewUpload(t); 
	}

	@Override
	public boolean isITunesSource() {
		return true;
	}

	@Override
	public SourceKind getKind() {
		return SourceKind.kAppleMusic;
	}

	@Override
	public String iTunesInfo() {
		return "TODO: iTunesInfo";
	}
	
	/** 
	 * re-import the library from Music and return the track count.
	 * @throws Exception 
	 */
	@Override
	public int importITunesXML(boolean setLibrary, IProgress progress) throws Exception  {
		progress.setTask("Reading Music Library","");
		importLibrary();
		// If another import is already running, importLibrary returns at once, so this count may
		// come from before that import ends.
		return getCount();
	}
	
	AtomicBoolean importing = new AtomicBoolean(false);
	
	/** 
	 * re-import the library; skipped if an import is already running.
	 * @throws Exception 
	 */
	public void importLibrary() throws Exception  {
		// Only the caller that flips the flag from false to true imports; any concurrent caller
		// returns immediately without waiting.
		if (importing.compareAndSet(false, true)) {
			try {
				long then = System.currentTimeMillis();
				long d = 0;
				if (lastImport != 0) {
					// Gap since the previous import ended, e.g. previous end at 10000 ms and this
					// start at 70000 ms gives delta = 60000.
					d = then - lastImport;
				}
				// Set to the start time first; if doImport throws, lastImport keeps this value and
				// last_info is not updated.
				lastImport = then; 
				importer.doImport();
				long now = System.currentTimeMillis();
				long tm = now - then;
				last_info= "Import... delta = "+d+" time=" + tm;
				log.info(last_info);
				lastImport = now;
			} finally {
				assert(importing.get() == true);
				// Cleared in finally so a failed import does not block every later import.
				importing.set(false);
			}
		}
	}
	
	
	
	@Override
	public String ok2Add(Track t) {
		String out = super.ok2Add(t);
		// The video check only runs when the base class found no reason of its own, so the base
		// reason is kept.
		if (out.isEmpty()) {
			if (t.hasVideo()) {
				out = "Has video";
			}
		}
		return out;
	}
	
	/**
	 * Make sure we can talk to Apple Music and that library is available.
	 */
	@Override
	public String checkITunesConnection(IProgress progress, boolean waitXML, boolean alertOnSuccess, boolean alertOnFailure) {
		String msg = "";
		// Read-only or remote sources skip the check and return an empty message, which callers
		// treat as success.
		if (isReadOnly() || isRemote()) {
			return msg;
		}
		try {
			checkInProgress = true;
			// The steps run in order: ping, then re-import, then quick validation. Any exception
			// or non-empty validation message goes to the catch.
			AppleMusicProcess.getInstance().ping();
			importLibrary();
			String qc = quickValidate();
			if (!qc.isEmpty()) {
				throw new Exception(qc);
			}
			
			if (getMainLibrary() == null) {
			}
			// On this path success is always true, so error is empty and only the success dialog
			// can appear; failure dialogs come from the catch.
			boolean success = true;
			if (alertOnSuccess||alertOnFailure) {
				// if we got here ok
				final String error = success ? "" : msg;
				SWTAsync.block(new SWTAsync("") {
					@Override
					public void task() {
						// Display.getCurrent() only returns a display on the UI thread, so the
						// shell lookup stays inside the SWTAsync task.
						Shell shell = Display.getCurrent().getActiveShell();
						if (alertOnSuccess && ( error.length()==0)) {
							progress.setDone();
							MessageBoxFactory.showGeneral(shell, SWT.ICON_INFORMATION, "Success!", 
									"Your connection to Apple's Music application is working.\n\n");
						} else if (alertOnFailure && ( error.length()>0)) {
							MessageBoxFactory.showGeneral(shell, SWT.ICON_INFORMATION, "Results", StringUtil.wrap(error,60));
						}
					}
				});
			}
			return msg;
		} catch (Throwable e) {
			checkInProgress = false;
			// A cancelled check returns a fixed message without logging, marking the connection
			// failed or showing a dialog.
			if (progress.getCanceled()) {
				return "User canceled check before errors were found";
			}
			DebugLog.report(e);
			String m = e.getMessage();
			if (m ==null) {
				m = "";
			}
			// Records the failed test before the user message is built.
			connectionTested(false);
			msg = "Error communicating with Apple Music App. Make sure it open and no dialogs are blocking its use.\n"
					+"You may need to adjust Apple security permissions to allow SuperSync to communicate and control Music.app. \n\n"
					+ "Close any open dialogs in Music, follow Apple's security advice, and try again. \n\n"
					+ e.getMessage();
			if (alertOnFailure) {
				final String error = msg;
				SWTAsync.block(new SWTAsync("") {
					@Override
					public void task() {
						MessageBoxFactory.showError(null, error);
					}
				});

			}
			return msg;
		} finally {
			// Runs on every path, so checkInProgress is false after any outcome.
			checkInProgress = false;
		}
		
	}

	
	/**
	 * Checks the Music connection, which also re-imports the library.
	 */
	@Override
	public void periodicTask(){
		// Alerts are off and the progress is a NullProgressTask, so the periodic check shows no
		// dialogs and only prints failures.
		NullProgressTask npt = new NullProgressTask();
		String msg;
		msg = checkITunesConnection(npt,false,false,false); 
		if (!msg.isEmpty()) {
			println("periodicTask:"+msg);
		}
		super.periodicTask();
	}
	
	@Override 
	public String canUpdateMetaData() {
		return "";
	}
	
	@Override
	public Track replaceTrack(Track existingTrack, Track newTrack, File newFile) throws Exception {
		// The result of the base replacement is discarded; existingTrack is what is returned.
		super.replaceTrack(existingTrack, newTrack, newFile);	
		// only for debugging purposes
		TrackManager.instance.getMetaDifferences(existingTrack, newTrack, null);
		assert(false);
		return existingTrack;
	}
	
	public static MusicSource getMusicSource() {
		// Returns null when the local source is not a MusicSource.
		Source s = getLocal();
		if (s instanceof MusicSource) {
			return (MusicSource) s;
		}
		return null;
	}
	
	
	@Override
	public boolean hasITunesXML() {
		// The Music source has no XML file, so these overrides return false, an empty path or
		// null, and ignore any path given.
		return false;
	}
	
	@Override
	public boolean getXMLExists() {
		return false;
	}
	
	@Override
	protected String activeXMLPath() {
		return "";
	}
	
	@Override
	protected boolean checkXMLChanged(){
		return false;
	}
	
	@Override
	public File getITunesXMLFile() {
		return null;
	}
	
	@Override
	public void setITunesXMLPath(String path) {
		return;
	}
	

	@Override
	protected ArrayList<Track> deleteCloudTracks(ArrayList<Track> list, IProgress task) throws Exception {
		// Delegates to the base implementation without change.
		return super.deleteCloudTracks(list, task);
	}
	
	
}
