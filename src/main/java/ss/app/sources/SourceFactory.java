/*
 * Creates, loads and registers library sources of several kinds, usually inside a progress dialog.
 * peekKind reads the kind from an index file, and createSource maps that kind to a concrete Source
 * class. Callers then load or initialise the source and hand it to SourceManager: sourceOpened on
 * success, closeSource on failure. The dialog-based entry points discard the task's own result and
 * read the source back from SourceManager by id, so a null return means nothing is registered
 * under that id. Network sources go through _connect, which stores errors on the progress task
 * instead of throwing them.
 */
package ss.app.sources;

import java.io.File;
import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

import ss.filters.TrackFilterManager;
import ss.gui.EventManager;
import ss.gui.SWTAsync;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.progress.ProgressDialog;
import ss.gui.trees.TracksFilterTree;
import ss.itunes.ITunesUtil;
import ss.itunes.MusicApp;
import ss.progress.IProgress;
import ss.progress.ProgressTask;
import ss.sites.NetworkSite;
import ss.sources.FileDirectorySource;
import ss.sources.HeadlessSource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.sources.SourceKind;
import ss.sources.SourceManager;
import ss.supersync.SuperSyncConstants;
import ss.util.log.Log;

public class SourceFactory implements SuperSyncConstants {
	/**
	 * Shared manager that holds each opened source under its id. Several methods here read their
	 * result back from it.
	 */
	static SourceManager sm = SourceManager.instance;
	static Log logger = Log.getLog("SourceFactory");

	/**
	 * Dialogs and progress windows from this class are parented to the application's main shell.
	 */
	static Shell shell() {
		return GUI.shell;
	}

	/**
	 * Builds a temporary FileDirectorySource only to read the kind from the index file. Any error
	 * while peeking is printed and yields kKindUnknown. The temporary source is closed through the
	 * manager in both cases.
	 */
	public static SourceKind peekKind(File f, int sid) {
		FileDirectorySource src = new FileDirectorySource(sid);
		src.setIndexFile(f);
		SourceKind kind = SourceKind.kKindUnknown;
		try {
			kind = src.peekKind();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		SourceManager.instance.closeSource(src);
		return kind;
	}

	/**
	 * Maps a kind to its concrete class without loading anything. For kITunesLibrary, id 1 gets an
	 * XMLSource and any other id gets an ITunesSource. Network kinds require args to be a
	 * NetworkSite, or the method fails before opening. kKindIPod, kCloud and unlisted kinds
	 * produce no source, so the method throws.
	 */
	private static Source createSource(int sid, SourceKind kind, File f, Object args, IProgress task) throws Exception {
		Source src = null;
		task.setTask("Creating " + Source.sourceName(sid) + " Library", "");

		// On Mac debug runs the main library, id 0, is forced to kAppleMusic whatever kind was
		// passed in.
		if (MusicApp.isDebugOnMac() && sid == 0) {
			kind = SourceKind.kAppleMusic;
		}
		switch (kind) {

		case kKindIPod:
			throw new Exception("Unsupported iPod library");

		case kITunesLibrary:
			if (sid == 1) {
				src = new XMLSource(sid);
			} else {
				src = new ITunesSource();
			}
			break;

		case kAppleMusic:
			src = new MusicSource(sid);
			break;

		case kKindXML:
			src = new XMLSource(sid);
			break;

		case kKindDiskLibrary:
			src = new FileDirectorySource(sid);
			break;
		case kHeadless:
			src = new HeadlessSource(sid);
			break;

		case kKindNetworkOther:
		case kKindNetworkSuperSync:

			NetworkSite ns = (NetworkSite) args;
			if (ns == null) {
				// bail out before opening!
				throw new Exception("Required networksite");
			}
			src = new NetSource(ns, sid);
			break;
		case kCloud:
			assert (false);
			break;
		default:
			break;
		}

		if (src == null) {
			throw new Exception("Unable to create library of type " + kind);
		}
		// The index file is set only when one is given. _loadOrCreateSource passes null here and
		// calls load(file) afterwards instead.
		if (f != null) {
			src.setIndexFile(f);
		}
		// The task stays attached to the source until the caller calls clearProgressTask.
		src.setProgressTask(task);
		return src;
	}

	public static Source createSourceWithProgress(int sid, SourceKind k) throws Exception {
		return loadOrCreateSource(sid, k, null, null);
	}

	/**
	 * Runs on the progress task: create, optionally load the file, then postInit. The finally
	 * block detaches the task and then registers the source on success or closes it on failure, so
	 * a failed load is never left registered. The exception still propagates to the task.
	 */
	static Source _loadOrCreateSource(int sid, SourceKind k, File file,  Object args, IProgress task) throws Exception {
		Source src = createSource(sid, k, null, args, task);
		boolean ok = false;
		try {
			if (file != null)
				src.load(file);
			src.postInit(task);
			ok = true;
			return src;
		} finally {
			
			src.clearProgressTask();
			if (!ok)
				SourceManager.instance.closeSource(src);
			else
				SourceManager.instance.sourceOpened(src);
		}
	}
	
	/**
	 * Runs _loadOrCreateSource in an "Opening Library..." dialog and returns whatever the manager
	 * holds for sid afterwards. That is null if creation failed and nothing else was registered
	 * under that id.
	 */
	static Source loadOrCreateSource(final int sid, final SourceKind k, final File file, final Object args) throws Exception {

		assert (args == null || args instanceof NetworkSite);

		class CreateTask extends ProgressTask {
			Source src = null;
			CreateTask() {
				super("Opening Library...");
			}

			@Override
			public void runTask() throws Exception {
				_loadOrCreateSource( sid,  k,  file,  args, this);
			}

			/**
			 * Marks the task canceled and relabels it. If a source has been set, the cancel is
			 * also forwarded to that source's load.
			 */
			@Override
			public void userCanceled() {
				super.userCanceled();
				try {
					setTask("Canceling....", "");
				} catch (InterruptedException e) {
				}
				if (src != null)
					src.userCanceledLoad();
			}
		}
		
		CreateTask task = new CreateTask();
		ProgressDialog.doProgressTask(shell(), task);
		return SourceManager.instance.getSource(sid);
	
	}

	/**
	 * Error prompt run through SWTAsync. result stays -1 until task() runs, then holds the value
	 * showGeneral returns for the three buttons.
	 */
	static class RetryDialog extends SWTAsync {
		public int result;
		final String msg;

		RetryDialog(String s) {
			super("RetryDialog");
			msg = s;
			result = -1;
		}

		@Override
		public void task() {
			String[] rawButtons = { "Retry", "Ignore", "Make it stop" };

			result = MessageBoxFactory.showGeneral(shell(), "Error opening library", msg, rawButtons, 0, null);
		}
	}

	/**
	 * Loads a created source from its own index, runs postInit, then quickValidate. A non-empty
	 * validation message becomes an exception that includes the source's short description. The
	 * source is neither registered nor closed here, only detached from the task.
	 */
	private static Source loadSource(Source src, IProgress task) throws Exception {
		if (src == null)
			throw new Exception("Unable to create source");
		boolean ok = false;
		try {
			src.setProgressTask(task);
			task.setTask("Loading", "");
			src.load(); // throw
			src.postInit(task);

			String validate = src.quickValidate();
			if (validate.length() > 0) {
				String msg = "Unable to load " + src.getShortDesc() + ": \n" + validate;
				throw new Exception(msg);
			}

			ok = true;

		} finally {
			src.clearProgressTask();
		}
		return src;
	}

	/**
	 * Peeking first makes an unknown or unreadable file fail before any dialog opens.
	 */
	public static Source loadSourceWithProgress(int sid, File f) throws Exception {
		SourceKind kind = peekKind(f, sid);
		if (kind == SourceKind.kKindUnknown) {
			peekKind(f, sid);
			throw new Exception("Invalid source file " + f);
		}
		return loadOrCreateSource(sid, kind, f, null);
	}

	/**
	 * Returns null when no default XML file is found. Otherwise it imports the file as the main
	 * library, id 0, writable.
	 */
	public static ITunesSource createDefaultITunesSource() throws Exception {
		File xml = ITunesUtil.getDefaultXMLFile(true);
		if (xml != null)
			return (ITunesSource) newITunesXMLSourceWithProgress(xml, 0, false);
		return null;
	}

	/**
	 * Returns null immediately if sid is already in use. XMLSource is used when readOnly or sid !=
	 * 0, and ITunesSource only for a writable id 0. For example, sid 1 writable gives an
	 * XMLSource, and sid 0 readOnly gives a read-only XMLSource.
	 */
	public static XMLSource newITunesXMLSourceWithProgress(final File xmlFile, final int sid, boolean readOnly) throws Exception {
		if (Source.getSource(sid) != null)
			return null;

		boolean xml = readOnly || sid != 0;
		XMLSource src = xml ? new XMLSource(sid) : new ITunesSource();
		if (readOnly)
			src.setReadOnly(readOnly);
		// Import, save and registration all run inside the task. Any failure is logged, the source
		// is closed and an error box is shown. The result is then read back by id rather than
		// taken from the task.
		ProgressDialog.doProgressTask(GUI.shell, new ProgressTask("Reading iTunes XML File...") {

			@Override
			public void runTask() {
				try {
					src.setProgressTask(this);
					setTask("Reading iTunes Library...", "");
					src.setITunesXMLFile(xmlFile);
					needUpdate();
					src.doInitialXMLImport();
					needUpdate();
					src.save();
					needUpdate();
					sm.sourceOpened(src);
				} catch (Throwable e) {
					logger.report(e, "Load source from file failed: " + xmlFile.getName());
					SourceManager.instance.closeSource(src);
					MessageBoxFactory.showError(GUI.shell, "Load failed", e);
					return;
				} finally {
					// Guarantees the dialog finishes even after the early return in the catch
					// block.
					if (!isDone())
						setDone();
					src.setProgressTask(null);
				}
			}
		});
		return (XMLSource) Source.getSource(sid);
	}

	/**
	 * Registers the source before importing, so it is visible while the import runs. closeSource
	 * is called only when the import throws; a false result just makes this method return null.
	 */
	public static HeadlessSource createHeadlessSource(final int sid, Collection<MediaDirectory> dirs, IProgress task) throws Exception {
		HeadlessSource src = new HeadlessSource(sid);
		if (dirs != null)
			src.setMediaDirectories(dirs);
		
		boolean ok = false;
		try {
			sm.sourceOpened(src);
			if (!ok)
				ok = src.importMusicDirectoryFiles(task);
		} catch (Throwable th) {
			ok = false;
			sm.closeSource(src);
			th.printStackTrace();
		}
		
		if (!ok)
			src = null;
		return src;
	}

	public static HeadlessSource createHeadlessSource(int sid, IProgress task) throws Exception {
		return createHeadlessSource(sid, null, task);
	}

	/**
	 * First tries the portable index file in baseDir. An index that loads but holds zero tracks
	 * counts as a failure. On success the source is registered and the task ends. Otherwise the
	 * media directory is imported from scratch.
	 */
	public static FileDirectorySource FileDirectorySourceWithProgress(int sid, final File baseDir) throws Exception {
		final FileDirectorySource src = new FileDirectorySource(sid);
		ProgressDialog.doProgressTask(null, new ProgressTask("create library") {
			@Override
			public void runTask() {
				src.setProgressTask(this);
				assert (baseDir != null);
				src.setMainMusicDirectory(baseDir.getAbsolutePath());
				boolean ok = false;
				try {
					ok = src.loadPortableIndexFile(this);
					if (src.getCount() == 0)
						ok = false;
					if (ok) {
						sm.sourceOpened(src);
						src.setProgressTask(null);
						return;
					}
				} catch (Throwable th) {
					th.printStackTrace();
					ok = false;
				} // exception handled below

				// import of media directory
				try {
					sm.sourceOpened(src);
					if (!ok)
						ok = src.importMusicDirectoryFiles(this);
					// quick hack
					if (ok && src.isRemote()) {
						TracksFilterTree.simulateClick(TrackFilterManager.kFilterRemote);
					} else {
						TrackFilterManager.instance.resetRadiosToDefault();
					}
				} catch (Throwable th) {
					ok = false;
					sm.closeSource(src);
					th.printStackTrace();
					setError(th);
					return;
				} finally {
					src.setProgressTask(null);
				}
			}
		});
		return (FileDirectorySource) sm.getSource(sid);
	}

	/**
	 * Creates, but does not load or register, an XMLSource with id 1. Creation errors are
	 * swallowed and give null.
	 */
	public static Source createRemoteXMLSource(IProgress task) {
		XMLSource src = null;
		try {
			src = (XMLSource) createSource(1, SourceKind.kITunesLibrary, null, null, task);
		} catch (Throwable e) {
		}
		return src;
	}

	/**
	 * Refuses to run while a remote source is open. On connection failure it rethrows the error
	 * stored on the task when that error is an Exception.
	 */
	@SuppressWarnings("unused")
	static NetSource unused_createNetSource(NetworkSite host,  ProgressTask progress)
			throws Exception {
		if (Source.hasRemote())
			throw new Exception("Close Remote Source first");
		NetSource src = _connect(new NetSource(host, 1), progress);
		if (src == null) {
			Throwable e = progress.getError();
			if (e instanceof Exception)
				throw (Exception) e;
			assert (false);
			throw new Exception("Unable to create remote source");
		}
		return src;
	}

	/**
	 * Network sources always use id 1 and kKindNetworkSuperSync. host reaches createSource as
	 * args.
	 */
	public static NetSource createNetSource(NetworkSite host) throws Exception {
		NetSource ns = (NetSource)  loadOrCreateSource(1, SourceKind.kKindNetworkSuperSync, null, host);
		return ns;
	}
	
	/**
	 * _connect stores failures on the task instead of throwing, so they are rethrown here after
	 * the task ends. Only Exceptions are rethrown; otherwise a missing source under the id becomes
	 * "Unable to connect".
	 */
	static NetSource connectWithProgress(final NetSource src) throws Exception {
		final int srcID = src.getSourceID();
		ProgressTask task = new ProgressTask("Connecting to " + src.getName() + "...") {
			@Override
			public void runTask()  {
				_connect(src, this);
			}
		};
		EventManager.instance.doProgressTask(null, task);

		if (task.getError() != null && task.getError() instanceof Exception )
			throw (Exception) task.getError();
		
		NetSource ns = (NetSource) SourceManager.instance.getSource(srcID);
		if (ns == null)
			throw new Exception("Unable to connect");
		return ns;
 
	}

	/**
	 * Notifies the manager that the source is opening, then blocks in doConnectBlock. The task is
	 * detached before the source is registered or closed. On failure the method returns null and
	 * the caught exception is kept on progressTask.
	 */
	protected static NetSource _connect(NetSource src, ProgressTask progressTask)  {
		sm.notifySourceOpening(src);
		boolean ok = false;
		src.setProgressTask(progressTask);
		try {
			progressTask.setTask("Connecting...", "" + src.getSite());
			src.doConnectBlock();
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
			progressTask.setError(e);
		}

		src.clearProgressTask();
		if (ok) {
			sm.sourceOpened(src);
			return src;
		} else
			sm.closeSource(src);

		return null;
	}

	/**
	 * Synchronous variant for callers that supply their own progress. The source is created with
	 * its index file set, loaded, and only then registered. On failure it is closed with
	 * src.close() directly rather than through the manager.
	 */
	public static Source loadSource(int sid, File f, IProgress progress) throws Exception {

		SourceKind kind = peekKind(f, sid);
		if (kind == SourceKind.kKindUnknown) {
			peekKind(f, sid);
			throw new Exception("Invalid source file " + f);
		}

		Source src = createSource(sid, kind, f, null,progress);
		if (src == null)
			throw new Exception("Unsupported source kind in factory " + kind);

		boolean ok = false;
		try {
			src.setIndexFile(f);
			src.load();
			ok = true;

			SourceManager.instance.sourceOpened(src);

		} finally {
			if (!ok)
				src.close();
		}
		return src;
	}

}
