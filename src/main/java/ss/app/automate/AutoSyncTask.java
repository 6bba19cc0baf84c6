/*
 * Performs one auto-sync run as a cancelable progress task. runTask checks that a local library
 * exists and waits for iTunes when it is present, with AppleScript errors ignored for the rest of
 * the run. It then calls doAutoSync. doAutoSync opens the remote source, selects tracks and
 * playlists with shouldSync, counts down, syncs tracks before playlists while waiting for iTunes
 * after each, and saves both sources. runTask always restores the error setting, tells the manager
 * doneWorking and marks itself done, then rethrows any error.
 */
package ss.app.automate;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Shell;

import ss.app.sources.NetSource;
import ss.app.sources.SourceFactory;
import ss.gui.EventManager;
import ss.gui.SuperSyncApp;
import ss.gui.controls.MessageBoxFactory;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.progress.NullProgressTask;
import ss.progress.ProgressTask;
import ss.server.UploadManager;
import ss.sites.NetworkSite;
import ss.sites.Site;
import ss.sites.SiteManager;
import ss.sources.Source;
import ss.sources.SourceManager;
import ss.tracks.Track;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;

public class AutoSyncTask extends ProgressTask {

	
	final AutoSyncOptions options; 
	final AutoSyncManager mgr; 
	final Shell shell;

	public boolean doit = false; 
	
	String rescanResult = null; 
	String syncResult = null; 
	
	Source local; 
	Source remote; 

	/**
	 * Set by quit() from another thread; volatile so that runTask sees it. It is checked only
	 * before doAutoSync starts.
	 */
	volatile boolean quit = false; 
	
	public AutoSyncTask(AutoSyncManager m, AutoSyncOptions o, Shell shell) {
		super("Auto Sync");
		options = o;
		mgr = m;
		this.shell = shell;
		setCancelable(true);
	}
	
	boolean askToSyncTracks(ArrayList<Track> tracks) {
		// Shows the count in a yes/no box, for example "Sync 12 tracks?".
		return MessageBoxFactory.askYesNo(shell, "Yes or no", "Sync " +tracks.size() + " tracks?",  true);
	}
	
	boolean askToSyncPlaylists(ArrayList<Playlist> playlists) {
		return MessageBoxFactory.askYesNo(shell, "Yes or no", "Sync " +playlists.size() + " playlists?",  true);
	}

	public String doAutoSync() throws Exception {
		setTask("Auto Sync Tracks..", ""); 
		String out = "";

		// Stored in fields because shouldSync(Track) calls canSync on them, so both must be set
		// before the selection loops run.
		local = Source.getLocal(); 
		if (local == null) {
			return "No local source available for rescanning!"; 
		}
		
		remote = openRemote(); 
		if (remote == null) {
			return "Unable to open remote library.";
		}
		
		
		ArrayList<Track> tracks = new ArrayList<>(); 
		for (Track o : TrackManager.instance.getTracks(0)) {
			if (shouldSync(o))
				tracks.add(o); 
		}
		
		ArrayList<Playlist> playlists = new ArrayList<Playlist>(); 
		for (Playlist pl : PlaylistManager.instance.getPlaylists(0)) {
			if (shouldSync(pl))
				playlists.add(pl); 
		}

		// @TODO: ask which gets synced first? 
		if (tracks.size() > 0 || playlists.size() > 0 ) {
			println("**** About to Copy " + tracks.size() + " tracks and " + playlists.size() + " playlists **** "); 
			// Prints five messages, counting 5 down to 1, 1.2 s apart, which is about six seconds
			// in all. This happens only when something will be copied.
			for (int x = 0; x < 5; x++) {
				println("Starting in " + (5-x) + " seconds...");
				Thread.sleep(1200);
			}
		}

		if (tracks.size() > 0) { 
			setTask("Tracks to auto sync:"+tracks.size(), "");			
			
			out += "Tracks to auto sync:"+tracks.size(); 	
			SuperSyncApp.instance.syncTracks(tracks);
			waitForITunes(); 
		}
		
		
		// The playlist count is always appended, so 3 tracks and 0 playlists give "Tracks to auto
		// sync:3. Playlists to auto sync:0".
		out += ". Playlists to auto sync:"+playlists.size();
		if (playlists.size() > 0 ) {
			setTask("Playlists to sync:"+playlists.size(), "");
			
			NullProgressTask npt = new NullProgressTask(); 
			// Playlist sync reports into a NullProgressTask instead of this task's progress.
			EventManager.instance.syncPlaylists(playlists, npt);
			waitForITunes(); 
		}
		

		local.save(); 
		remote.save(); 

		return out; 
	}

	
	private boolean shouldSync(Playlist t) {
		// A playlist's source value picks its direction's mode, with 0 for put and 1 for get. Only
		// Tracks_And_Playlists allows it, and a non-empty canSync result means refusal.
		if (options.modes[t.source] != AutoSyncMode.Tracks_And_Playlists)
			return false;
		String s = t.canSync();
		if (s.length() > 0)
			return false; 
		return true;
	}

	private boolean shouldSync(Track t) {

		// apply the direction's upload filters before checking whether the track can be copied
		if (t.isRemote()) {
			// Remote tracks are judged against the get settings and local.canSync; local tracks
			// against the put settings and remote.canSync. A track that is neither goes straight
			// to the flag checks.
			if (options.getGetMode() == AutoSyncMode.Off)
				return false;
			if (options.getFilters != null) {
				String ufErr = UploadManager.isFiltered(options.getFilters, t);
				if (ufErr.length() > 0) {
					return false;
				}
			}
			
			String canSync = local.canSync(t); 
			if (canSync.length() > 0) {
				return false;
			}
		}
		else if (t.isLocal()) {
			if (options.getPutMode() == AutoSyncMode.Off)
				return false;
			if (options.putFilters != null) {
				String ufErr = UploadManager.isFiltered(options.putFilters, t);
				if (ufErr.length() > 0) {
					return false;
				}
			}

			String canSync = remote.canSync(t); 
			if (canSync.length() > 0) {
				return false;
			}

		}

		
		// Tracks flagged with an earlier copy error or skip are left out of every run.
		if (t.getFlag(TrackFlag.kCopyError)) {
			return false; 
		}
		
		if (t.getFlag(TrackFlag.kCopySkipped)) {
			return false;
		}
		return true; 
	}
	

	private void waitForITunes() throws Exception {
		EventManager.instance.waitForITunes(this); 
	}

	public void quit() {
		quit = true; 
		userCanceled(); 
	}
	


	@Override
	public void runTask() throws Exception {
		// Starts as the current value, so the finally block restores the right setting even when
		// the iTunes branch never runs. When that branch does run, the setter's return value takes
		// its place.
		boolean ignoreErrorsSetting = SuperSyncApp.instance.getIgnoreAllAppleScriptErrors();
		Exception error = null; 
		try{
			if (!Source.hasLocal()) {
				throw new Exception("Local library must be defined before you can auto-sync."); 
			}
			println("Starting Auto Sync Process");
			println(options.inspect()); 
			
			if (Source.hasITunes())	{
				println("Checking iTunes...");
				waitForITunes();
				
				ignoreErrorsSetting = SuperSyncApp.instance.setIgnoreAllAppleScriptErrors(true);
			}

			if (options.isEnabled() && !quit) {
				syncResult = doAutoSync(); 
			}

		} catch (Exception e) {
			// The exception is held and rethrown only after finally, so the manager's slot is
			// cleared before the error reaches the dialog in AutoSyncManager, which records it
			// with setLastError.
			error = e; 
			println(e.getMessage()); 
		} finally {
			SuperSyncApp.instance.setIgnoreAllAppleScriptErrors(ignoreErrorsSetting);
			mgr.doneWorking(this); 
			setDone(); 			
		}

		if (error != null) {
			throw error; 
		}
	}

	/**
	 * Throws if no site is configured. If the open remote is a network source with the same URL,
	 * it is reused. Any other open remote, including a network source with a different URL, is
	 * closed first, and a new network source is created from the site.
	 */
	Source openRemote() throws Exception {
		Site site = options.getSite();
		if (site == null) {
			throw new Exception("remote library not defined"); 
		}
		
		boolean needClose = false; 
		Source r = Source.getRemote();
		if (r != null) {
			NetSource ns = NetSource.getNetSource();
			if (ns != null) {
				if (ns.getSite().getURL().equals(site.getURL()))
					return ns; 
				else {
					needClose = true; 
				}
			} else {
				needClose = true; 
			}
			if (needClose) {
				SourceManager.instance.closeSource(r); 
			}
			r = null; 
		}
		
		NetworkSite rsite = SiteManager.instance.toNetworkSite(site);
		r = SourceFactory.createNetSource(rsite);
		return r;
	}

}
