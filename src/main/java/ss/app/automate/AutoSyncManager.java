/*
 * Decides when an auto-sync run may start and launches it. idle() first checks the gates in
 * canAutoSync, then the ten-minute throttle in needAutoSync, and only then calls startTask.
 * startTask stores a new AutoSyncTask in autoSyncTask and shows it in a progress dialog through
 * SWTAsync. The task clears that slot through doneWorking when it finishes. Options come from
 * automate.json when the manager is built and are written back by optionsChanged. The constructor
 * registers itself as the static instance, so code elsewhere reaches the manager through
 * AutoSyncManager.instance.
 */
package ss.app.automate;

import java.io.File;

import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.progress.ProgressDialog;
import ss.platform.Platform;
import ss.sources.SourceManager;
import ss.supersync.Directories;
import ss.supersync.JSONPrefs;

public class AutoSyncManager {

	public static AutoSyncManager instance; 
	String prefsFile = "automate.json";
	/**
	 * Time in milliseconds after which needAutoSync fires again. The starting value of 0 lets the
	 * first check pass at once.
	 */
	long nextAutoSync=0;
	long lastTime = 0; 
	
	private final Logger logger = LoggerFactory.getLogger(AutoSyncManager.class);

	public final AutoSyncOptions options;
	AutoSyncTask autoSyncTask = null;
	
	transient Exception lastError; 

	public AutoSyncManager() {
		// This guard against a second manager is only checked when assertions are enabled;
		// otherwise a later constructor silently replaces the instance.
		assert(AutoSyncManager.instance == null);
		AutoSyncManager.instance = this;
		
		AutoSyncOptions o = null; 
		try {
			o = JSONPrefs.instance.loadPrefs(prefsFile, AutoSyncOptions.class);
		} catch (Throwable th ) {
			logger.debug("Error loading auto-sync prefs", th); 
		}
		if (o == null) { 
			o = new AutoSyncOptions();
		}
		options = o; 
	}


	
	/**
	 * Returns an empty string when an auto-sync may start, otherwise the reason it can't.
	 */
	public String canAutoSync() {
		
		if (!options.isEnabled())
			return "Auto-Sync is off"; 
		
		if (autoSyncTask != null)
			return "Task in progress"; 
		
		if (!SourceManager.instance.hasLocal())
			return "Local source not open"; 
		
		if (!SourceManager.instance.hasRemote())
			return "Remote source not open"; 

		if (SourceManager.instance.sourcesOpeningOrClosing())
			return "Sources are opening or closing"; 

				
		return ""; 
	}
	


	public void idle() {
		if (!Platform.isHeadless()) {
			SWTAsync.assertNot();
		}
		
		// A non-empty reason means some gate is closed, so the throttle is not consulted and
		// nextAutoSync stays unchanged.
		if (canAutoSync().length() > 0) {
			return; 
		}
		
		if (needAutoSync()) {
			startTask(false);
		}
	}



	private boolean needAutoSync() {
		if (!SourceManager.instance.hasBoth())
			return false; 
		
		// The timer is advanced whenever this returns true, so a check at 1,000,000 ms pushes the
		// next start to 1,600,000 ms, even if the run then fails.
		if (System.currentTimeMillis() > nextAutoSync) {
			long tenMins = 1000 * 60 * 10; 
			
			nextAutoSync = System.currentTimeMillis() + tenMins; 
			return true;
		}
		else 
			return false;
	}



	public AutoSyncOptions getOptions() {
		return options;
	}



	public void quit() {
		AutoSyncTask task = autoSyncTask;
		if (task != null) {
			task.quit(); 
		}
	}


	private void startTask(boolean doit) {
		assert(autoSyncTask == null);
		// The task is stored before the dialog runs asynchronously, so canAutoSync reports "Task
		// in progress" on the next idle call and no second run starts.
		autoSyncTask = new AutoSyncTask(this, options, null);
		
		SWTAsync.run(new SWTAsync("Start Task Dialog") {
			@Override
			public void task() {
				try {
					Shell s = SuperSyncApp.shell; 
					ProgressDialog.doProgressTask(s, autoSyncTask, true);
				} catch (Exception th) {
					setLastError(th);
				}
				// Recorded after the dialog returns, whether or not an exception was caught.
				lastTime = System.currentTimeMillis();
			}
		});
	}




	protected void setLastError(Exception th) {
		lastError = th; 
	}
	
	public File getLogFile() {
		return new File(Directories.instance.getLogDir(), "automate_log.txt"); 
	} 



	/**
	 * Called from the task's finally block, so the slot is freed after both success and failure.
	 */
	public synchronized void doneWorking(AutoSyncTask t) {
		autoSyncTask = null;
	}

	public void startTaskNow() {
		startTask(true);
	}

	
	
	public void optionsChanged() {
		JSONPrefs.instance.savePrefs(prefsFile, options);
	}
	
	public String getStateString() {
		
		String out = ""; 
		
		if (options.isEnabled()) {

			// For example, a get mode set and put mode Off yields only "Get <display name>. ".
			if (options.getGetMode() != AutoSyncMode.Off) {
				out += "Get " + options.getGetMode().getDisplayName() + ". ";
			}
			
			if (options.getPutMode() != AutoSyncMode.Off) {
				out += "Put "+ options.getPutMode().getDisplayName()+". "; 
			}
			
			
		} else  { 
			out += "Auto Sync is Off";
		}
		
		return out; 
	}
	
	
	public String getStatusString() {
		String out = ""; 
		
		return out; 
	}
	
	
	public String getLastSuccessString() {
		String out = "";
		
		
		return out; 
	}
	

}
