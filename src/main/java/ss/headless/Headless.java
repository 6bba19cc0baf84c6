/*
 * Starts the windowless server. The arguments choose the local library, which is opened on side 0
 * and has its info printed. After that, the update thread and the auto-sync manager start, and a
 * loop runs forever.
 */
package ss.headless;

import java.io.File;
import java.util.ArrayList;

import ss.app.automate.AutoSyncManager;
import ss.app.sources.SourceFactory;
import ss.gui.SuperSyncApp;
import ss.net.update.UpdateManagerTask;
import ss.platform.Platform;
import ss.progress.NullProgressTask;
import ss.sites.Site;
import ss.sites.SiteManager;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.util.NVP;

/**
 * The server's start: opens the local library, then runs the periodic work and auto-sync.
 */
public class Headless {

	public static void main(String[] args) {
		Platform.setHeadless(true);
		new SuperSyncApp();
		// Having no arguments, or failing to open the library, ends the process with status 1.
		if (args.length == 0) {
			System.err.println("Usage: SuperSyncServer <music folder>... | <library.xml> | <saved library file>");
			System.exit(1);
		}
		try {
			Source local = openLocal(args);
			if (local == null)
				throw new Exception("Unable to open the local library");
			for (NVP n : local.getLibraryInfo())
				System.out.println(n);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		UpdateManagerTask.runUpdateManagerThread(false, false);
		AutoSyncManager m = new AutoSyncManager();
		System.out.println(m.getStateString());
		// The shutdown hook lets auto-sync quit when the process is stopped.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> AutoSyncManager.instance.quit()));
		while (true) {
			try {
				Site site = m.getOptions().getSite();
				// Each five-second pass connects the configured site when no remote source is
				// open, so an unreachable server is retried on the next pass.
				if (site != null && !Source.hasRemote())
					SourceFactory.createNetSource(SiteManager.instance.toNetworkSite(site));
				// Side 0 is local and side 1 remote; either one may be null.
				for (int side = 0; side < 2; side++)
					if (Source.getSource(side) != null)
						Source.getSource(side).periodicTask();
				AutoSyncManager.instance.idle();
				Thread.sleep(5000);
			} catch (Exception e) {
				// Errors are printed and the loop carries on.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Folders, one iTunes-style XML file, or one saved library file.
	 */
	static Source openLocal(String[] args) throws Exception {
		File f = new File(args[0]);
		// A single existing file is opened as a library file, with ".xml" checked
		// case-insensitively, so "lib.XML" opens as XML. Anything else, including a single folder,
		// is treated as a list of music folders.
		if (args.length == 1 && f.isFile()) {
			if (f.getName().toLowerCase().endsWith(".xml"))
				return SourceFactory.newITunesXMLSourceWithProgress(f, 0, false);
			return SourceFactory.loadSourceWithProgress(0, f);
		}
		ArrayList<MediaDirectory> dirs = new ArrayList<>();
		for (String a : args)
			dirs.add(new MediaDirectory(new File(a)));
		return SourceFactory.createHeadlessSource(0, dirs, new NullProgressTask());
	}
}
