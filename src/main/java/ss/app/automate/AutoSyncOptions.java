/*
 * Holds the auto-sync settings, which JSONPrefs loads and saves for AutoSyncManager: the remote
 * site, a mode for each direction, and upload filters. "Get" covers tracks coming from the remote
 * source and "put" covers tracks going to it. The setters keep the modes array aligned with the
 * two mode fields.
 */
package ss.app.automate;

import com.google.gson.Gson;

import ss.server.UploadFilter;
import ss.sites.Site;
import ss.sources.Source;

public class AutoSyncOptions {

	private AutoSyncMode getMode = AutoSyncMode.Off;
	private AutoSyncMode putMode = AutoSyncMode.Off;
	
	
	Site remoteSource;

	/**
	 * Index 0 is put and index 1 is get; AutoSyncTask indexes this array with a playlist's source
	 * value. The initializers run in order, so the array starts as {Off, Off}.
	 */
	public AutoSyncMode[] modes = { putMode, getMode }; 
	
	public UploadFilter getFilters = new UploadFilter(); 	// filters for track transfers FROM remote source 
	public UploadFilter putFilters = new UploadFilter(); 
	/**
	 * Holds the two filter objects created at construction; setGetFilters and setPutFilters
	 * replace the fields but leave this array as it is.
	 */
	public UploadFilter[] filters = { putFilters, getFilters }; 
	
	public boolean getAutoRescanArt() {
		return false; 
	}
	
	
	public AutoSyncMode getGetMode() {
		return getMode;
	}
	public void setGetMode(AutoSyncMode getMode) {
		this.getMode = getMode;
		modes[1] = getMode;
	}
	public AutoSyncMode getPutMode() {
		return putMode;
	}
	public void setPutMode(AutoSyncMode putMode) {
		this.putMode = putMode;
		modes[0] = putMode;
	}
	public UploadFilter getGetFilters() {
		return getFilters;
	}
	public void setGetFilters(UploadFilter getFilters) {
		this.getFilters = getFilters;
	}
	public UploadFilter getPutFilters() {
		return putFilters;
	}
	public void setPutFilters(UploadFilter putFilters) {
		this.putFilters = putFilters;
	}
	
	public static String libraryInfo(Source s) {
		return (s != null ? s.getShortDesc() : ""); 
	}



	public boolean remoteAlreadyOpen() {
		Source.getRemote();
		
		
		return false;
	}
	

	public String inspect() {
		Gson g = new Gson();
		return "" + g.toJson(this);
	}



	public Site getSite() {
		return remoteSource; 
	}



	public void setSite(Site s) {
		remoteSource = s; 
		
		if (s != null) {
			assert(s.getUserName().length() > 0);
			assert(s.getPassword().length() > 0);
			assert(s.getURL().length() > 0);
		}
		
	}

	/**
	 * Enabled requires a remote site plus at least one direction not set to Off.
	 */
	public boolean isEnabled() {
		if (remoteSource == null)
			return false; 
		if (getMode != AutoSyncMode.Off)
			return true;
		if (putMode != AutoSyncMode.Off)
			return true;
		
		return false; 
	}
	
}
