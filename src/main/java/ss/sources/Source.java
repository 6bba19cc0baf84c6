/*
 * Base for one side's library, where 0 is local and 1 is remote. Static helpers look up the open
 * sources in SourceManager, while each instance holds its own tracks and playlists. load reads the
 * index file's JSON, lets a subclass take its extra keys in readIndex, then installs the library
 * that ITunesJSONReader builds from the same JSON. save writes toJSON back to the same index file.
 * For uploads, canSync and ok2Add check a track and addTrack adds it; an empty string from a check
 * means yes.
 */
package ss.sources;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ss.filters.TrackFilterManager;
import ss.itunes.ITunesJSONReader;
import ss.playlists.Playlist;
import ss.progress.IProgress;
import ss.supersync.Directories;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackManager;
import ss.util.NVP;
import ss.util.files.FileUtil;
import ss.util.log.Log;

/**
 * One side's library: its tracks, playlists and main music folder, kept in an index file as library
 * JSON.
 */
public abstract class Source {

	final int side;
	protected ArrayList<Track> tracks = new ArrayList<>();
	protected ArrayList<Playlist> playlists = new ArrayList<>();
	protected String mainDirectoryPath = "";
	protected File indexFile;
	boolean readOnly = false;
	/**
	 * The formats this library rejects. It starts empty, so every recognized format is supported.
	 */
	final EnumSet<MediaKind.Format> disallowed = EnumSet.noneOf(MediaKind.Format.class);
	protected IProgress progress;
	/**
	 * Named after the concrete subclass, for example "HeadlessSource".
	 */
	protected Log log = Log.getLog(getClass().getSimpleName());

	public Source(int side) {
		this.side = side;
	}

	public static Source getSource(int side) {
		return SourceManager.instance.getSource(side);
	}

	/**
	 * The open sources a track filter shows: both sides for kFilterAll.
	 */
	public static ArrayList<Source> getSources(int filter) {
		ArrayList<Source> out = new ArrayList<>();
		for (int s = 0; s < 2; s++) {
			// For kFilterAll both sides pass. For kFilterRemote only side 1 passes. For any other
			// filter only side 0 passes, because (s == 1) == false holds only for s = 0.
			boolean wanted = filter == TrackFilterManager.kFilterAll || (s == 1) == (filter == TrackFilterManager.kFilterRemote);
			if (wanted && getSource(s) != null)
				out.add(getSource(s));
		}
		return out;
	}

	public static Source getLocal() {
		return getSource(0);
	}

	public static Source getRemote() {
		return getSource(1);
	}

	public static boolean hasLocal() {
		return getLocal() != null;
	}

	public static boolean hasRemote() {
		return getRemote() != null;
	}

	public static boolean hasITunes() {
		return hasLocal() && getLocal().isITunesSource();
	}

	public static String sourceName(int side) {
		return side == 0 ? "Local" : "Remote";
	}

	public abstract SourceKind getKind();

	public String getName() {
		// A source with no main folder is named after its kind, for example "kHeadless".
		return mainDirectoryPath.isEmpty() ? getKind().name() : mainDirectoryPath;
	}

	public String getShortDesc() {
		return sourceName(side) + " " + getName() + " (" + getCount() + " tracks)";
	}

	public ArrayList<NVP> getLibraryInfo() {
		ArrayList<NVP> list = new ArrayList<>();
		list.add(new NVP("Kind", getKind().name()));
		list.add(new NVP("Folder", mainDirectoryPath));
		list.add(new NVP("Tracks", "" + getCount()));
		// The playlist count followed by the list's own toString.
		list.add(new NVP("Playlists", playlists.size() + " " + playlists));
		return list;
	}

	public int getSourceID() {
		return side;
	}

	public boolean isRemote() {
		return side == 1;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean b) {
		readOnly = b;
	}

	public boolean isITunesSource() {
		return false;
	}

	public int getCount() {
		return tracks.size();
	}

	public ArrayList<Track> getTracks() {
		return tracks;
	}

	public Track[] getAllTracks() {
		return tracks.toArray(new Track[0]);
	}

	public ArrayList<Playlist> getPlaylists() {
		return playlists;
	}

	public String getMainDirectoryPath() {
		return mainDirectoryPath;
	}

	public void setIndexFile(File f) {
		indexFile = f;
	}

	public File getIndexFile() {
		// With no explicit file, the index is "Local.json" or "Remote.json" in the prefs folder,
		// which getPrefsDir creates when missing.
		return indexFile != null ? indexFile : new File(Directories.instance.getPrefsDir(), sourceName(side) + ".json");
	}

	public void load(File f) throws Exception {
		// Set first, so this load reads the file and later saves write back to it.
		setIndexFile(f);
		load();
	}

	public void load() throws Exception {
		// A file that can't be read or parsed throws here, before readIndex or setLibrary run.
		JSONObject j = new JSONObject(FileUtil.readFileAsString(getIndexFile()));
		readIndex(j);
		setLibrary(new ITunesJSONReader(j, side));
	}

	/**
	 * Takes what a subclass keeps in the index file beside the library.
	 */
	protected void readIndex(JSONObject j) {
	}

	/**
	 * The library read by ITunesJSONReader replaces this source's tracks, playlists and folder.
	 */
	public void setLibrary(ITunesJSONReader r) {
		ArrayList<Track> list = new ArrayList<>(r.getTracks().values());
		// Tracks are ordered by Track ID, and any track without one (-1) sorts first.
		list.sort(Comparator.comparingInt(Track::getITunesID));
		tracks = list;
		playlists = new ArrayList<>(r.getPlaylists().values());
		// An empty folder in the read library keeps the current main folder.
		if (!r.getMusicLibrary().isEmpty())
			mainDirectoryPath = r.getMusicLibrary();
	}

	public void save() throws Exception {
		// toString(1) indents each level by one space, and missing parent folders are created.
		FileUtil.writeFile(getIndexFile(), toJSON().toString(1), true);
	}

	/**
	 * The library JSON of this source, as its index file keeps it.
	 */
	protected JSONObject toJSON() {
		JSONObject j = new JSONObject();
		j.put("kind", getKind().name());
		j.put("mediaFolderPath", mainDirectoryPath);
		JSONArray ts = new JSONArray();
		for (Track t : tracks)
			ts.put(trackJSON(t));
		j.put("tracks", ts);
		JSONArray ps = new JSONArray();
		for (Playlist p : playlists)
			ps.put(playlistJSON(p));
		j.put("playlists", ps);
		return j;
	}

	public static JSONObject trackJSON(Track t) {
		JSONObject j = new JSONObject();
		for (TrackElement e : TrackElement.values())
			if (t.getMetaObjectIf(e) != null)
				j.put(e.xmlName(), t.getMetaObjectIf(e));
		if (t.getFile() != null)
			j.put(TrackElement.kLocation.xmlName(), "file://localhost" + t.getFile().getAbsoluteFile().toURI().getRawPath());
		return j;
	}

	public static JSONObject playlistJSON(Playlist p) {
		JSONObject j = new JSONObject();
		j.put("persistentID", p.getPersistentID());
		j.put("name", p.getName());
		j.put("isMaster", p.isMaster());
		j.put("isVisible", p.isVisible());
		j.put("distinguishedKind", p.getDistinguishedKind());
		// The kind is stored as its enum ordinal, so reordering that enum changes the saved
		// numbers.
		j.put("kind", p.getKind().ordinal());
		j.put("parentID", p.getParentPersistentID());
		JSONArray pids = new JSONArray();
		// Playlist members are saved by persistent ID, not by Track ID.
		for (Track t : p.getTracks())
			pids.put(t.getPersistentID());
		j.put("pids", pids);
		return j;
	}

	public void postInit(IProgress p) throws Exception {
	}

	public void periodicTask() {
	}

	public void userCanceledLoad() {
	}

	/**
	 * "" when the source is usable, else why not.
	 */
	public String quickValidate() {
		return "";
	}

	public void close() {
		// New lists replace the old ones, so lists already handed out by getTracks or getPlaylists
		// keep their contents.
		tracks = new ArrayList<>();
		playlists = new ArrayList<>();
	}

	public void setProgressTask(IProgress p) {
		progress = p;
	}

	public void clearProgressTask() {
		progress = null;
	}

	public void println(String s) {
		System.out.println(s);
	}

	public void disallowFormat(MediaKind.Format f) {
		disallowed.add(f);
	}

	public boolean supportedMediaKind(MediaKind k) {
		// A null kind, which an unrecognized extension yields, is never supported.
		return k != null && !disallowed.contains(k.format);
	}

	/**
	 * The track of this library with the same name, artist and album, or null.
	 */
	public Track findMatch(Track t) {
		// A linear scan with exact, case-sensitive comparison. Missing fields compare as "", so
		// two tracks that both lack name, artist and album match.
		for (Track o : tracks)
			if (o.getName().equals(t.getName()) && o.getArtist().equals(t.getArtist()) && o.getAlbum().equals(t.getAlbum()))
				return o;
		return null;
	}

	public void addTrack(Track t) {
		// Fills in the persistent ID, Track ID and kind before the track joins the list.
		t.setRequired();
		tracks.add(t);
	}

	/**
	 * "" when the track may be added here, else why not.
	 */
	public String ok2Add(Track t) {
		if (!supportedMediaKind(t.getKind()))
			return "Unsupported format '" + t.getExtension() + "'";
		// The format is checked before duplicates, so an unsupported duplicate reports the format.
		if (findMatch(t) != null)
			return "Already in library";
		return "";
	}

	/**
	 * Why the track can't be copied into this library, "" when it can.
	 */
	public String canSync(Track t) {
		// Read-only is reported before any format or duplicate reason.
		if (readOnly)
			return "Library is read-only";
		return ok2Add(t);
	}

	public String takeNewUpload(Track t) {
		return TrackManager.instance.takeNewUpload(t);
	}

	public void updateChangedTrack(Track t, IProgress task) throws Exception {
		// The base version ignores the track and task and saves the whole index.
		save();
	}

	public String canUpdateMetaData() {
		return readOnly ? "Library is read-only" : "";
	}

	/**
	 * The existing track takes the new one's metadata and the file.
	 */
	public Track replaceTrack(Track existingTrack, Track newTrack, File newFile) throws Exception {
		// Only elements set on the new track are copied, and elements that only the existing track
		// has stay. Flags live outside this map and are not copied.
		for (Map.Entry<TrackElement, Comparable<?>> e : newTrack.getMeta().entrySet())
			existingTrack.setMeta(e.getKey(), e.getValue());
		existingTrack.setFile(newFile);
		// The existing object is returned, so references held elsewhere see the new values.
		return existingTrack;
	}
}
