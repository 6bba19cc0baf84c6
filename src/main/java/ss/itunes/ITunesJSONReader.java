/*
 * Builds an in-memory iTunes library from a JSON object. The constructor reads it at once: it
 * picks a library folder path, then passes each track and then each playlist through the reader's
 * own listener methods. Tracks become Track objects stored in the tracks map under their
 * persistent IDs. Playlists are then matched against that map by persistent ID, so tracks must be
 * read before playlists. Library info values are copied into the info map last, and the static
 * testReader helpers load the JSON from a file.
 */
package ss.itunes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.tracks.ITunesMediaKind;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackElementManager;
import ss.tracks.TrackFlag;
import ss.util.EventTimer;
import ss.util.NuUtils;
import ss.util.files.FileUtil;
import ss.util.log.DebugLog;
import ss.util.log.Log;

public class ITunesJSONReader implements ITunesLibraryReaderListener, ITunesLibraryReadable {

    protected static boolean maxDebug = false;
    final JSONObject json;
    private String musicLibraryPath;
    private HashMap<String, Playlist> playlists = new HashMap<String, Playlist>();
    private HashMap<String, Track> tracks = new HashMap<String, Track>();
    HashMap<String, Object> info = new HashMap<String, Object>();
    boolean moreDebug = false;
    public final static Log logger = Log.getLog("ITunesJSONReader");
    static HashMap<Integer, ITunesMediaKind> iTunesMediaItemToITunesMediaKind;

    /**
     * Maps the numeric "Media Kind" value to an ITunesMediaKind; any value without a case falls
     * back to Music, including 0, which convertKind passes when the key is absent. For example, 7
     * gives MusicVideo and 4 gives Podcast.
     */
    static ITunesMediaKind MusicMediaKindToITunesMediaKind(int in) {
        switch (in) {

            case 18:
                return ITunesMediaKind.ITunesU;
            case 17:
                return ITunesMediaKind.VoiceMemo;
            case 8:
                return ITunesMediaKind.TVShow;
            case 7:
                return ITunesMediaKind.MusicVideo;
            case 5:
                return ITunesMediaKind.AudioBook;
            case 3:
                return ITunesMediaKind.Movie;
            case 4:
                return ITunesMediaKind.Podcast;
            case 2:
                return ITunesMediaKind.Music;

        }
        return ITunesMediaKind.Music;

    }

    static {
        iTunesMediaItemToITunesMediaKind = new HashMap<Integer, ITunesMediaKind>();
        iTunesMediaItemToITunesMediaKind.put(2, ITunesMediaKind.Music);
    }
    @Override
    public String getMusicLibrary() {
        // readLibrary leaves the path null when the JSON names no folder, so it is turned into an
        // empty string here and callers never get null.
        if (musicLibraryPath == null) {
            musicLibraryPath = "";
        }
        return musicLibraryPath;
    }
    public static Throwable lastError = null;
    final int src;

    /**
     * The whole library is read inside the constructor, so callers get either a fully populated
     * reader or an exception; src is passed on to every Track and Playlist created.
     */
    public ITunesJSONReader(JSONObject json, int src) throws Exception {
        super();
        this.json = json;
        this.src = src;

        readLibrary();
    }

    /**
     * Writes a debug dump to /tmp/<what>.json; callers only reach this when moreDebug is set.
     */
    void save(String what, String o) {
        assert moreDebug;
        File f = new File("/tmp", what + ".json");
        try {
            FileUtil.writeFile(f, o, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readLibrary() throws Exception {
        readLibrary(false);
    }

    @Override
    public void readLibrary(boolean justGetLibrary) throws Exception {
        // optString gives "" for absent keys, so the checks below take mediaFolderPath first, then
        // mediaFolderLocation, then musicFolderLocation.
        String musicFolderLocation = json.optString("musicFolderLocation", "");
        String mediaFolderLocation = json.optString("mediaFolderLocation", "");
        String mediaFolderPath = json.optString("mediaFolderPath", "");
        if (!mediaFolderPath.isEmpty()) {
            musicLibraryPath = mediaFolderPath;
        } else if (!mediaFolderLocation.isEmpty()) {
            musicLibraryPath = mediaFolderLocation;
        } else if (!musicFolderLocation.isEmpty()) {
            musicLibraryPath = musicFolderLocation;
        } else
        {
            assert false;
            DebugLog.report("Warning, no music library defined in json...");
        }

        // A path that is not an existing directory is only reported; reading continues anyway.
        if (musicLibraryPath != null) {
            File dir = new File(musicLibraryPath);
            if (!dir.exists() || !dir.isDirectory()) {
                DebugLog.report("library not a directory..." + dir.getAbsolutePath());
                if (musicLibraryPath.startsWith("file:")) {

                }
            }
        }

        // Tracks must come first, because setPlaylistTracks looks up each playlist entry in the
        // tracks map that takeTrack fills.
        takeTracks(json.optJSONArray("tracks"));
        takePlaylists(json.optJSONArray("playlists"));

        // Each of these keys is passed to takeLibraryInfo and ends up in the info map; a missing
        // key is stored as "".
        String[] keys = {"musicFolderLocation", "apiMajorVersion", "apiMinorVersion", "hashValue"};
        for (String k : keys) {
            getListener().takeLibraryInfo(k, json.optString(k));
        }

    }

    /**
     * One map is reused for every entry; takeTrack reads it only during the call, so clearing it
     * before the next track is enough. A null array, meaning no "tracks" key, is skipped.
     */
    private void takeTracks(JSONArray tracks) throws Exception {

        if (tracks != null) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            if (moreDebug) {
                save("tracks", tracks.toString(1));
            }
            for (int x = 0; x < tracks.length(); x++) {
                // Without clearing, keys from the previous track would leak into this one.
                map.clear();
                JSONObject t = tracks.optJSONObject(x);
                assert t != null;
                if (t != null) {
                    // Rewrites the numeric kind into the enum's name before the keys are copied,
                    // so takeTrack sees a name string.
                    convertKind(t);
                    for (Object k : t.keySet()) {
                        Object v = t.opt(k.toString());
                        assert v != null;
                        map.put(k.toString(), v);
                    }
                    this.getListener().takeTrack(map);
                }
            }
        }
    }

    private void convertKind(JSONObject t) {
        // Mutates the JSON object in place; for example, {"Media Kind":4} becomes "Podcast", and a
        // track with no such key gains "Media Kind":"Music".
        ITunesMediaKind imk = MusicMediaKindToITunesMediaKind(t.optInt("Media Kind",
                0));
        t.put("Media Kind", imk.name());
    }

    /**
     * persistentID and name are read with getString, which throws JSONException when either is
     * absent and stops the remaining playlists; all other fields are optional. Playlists are
     * stored by persistent ID, so a repeated ID replaces the earlier one.
     */
    private void takePlaylists(JSONArray playlists) throws JSONException {

        if (playlists != null) {
            if (moreDebug) {
                save("playlists", playlists.toString(1));
            }
            for (int x = 0; x < playlists.length(); x++) {
                JSONObject j = playlists.optJSONObject(x);
                JSONArray pid_array = j.optJSONArray("pids", new JSONArray());
                Playlist p = new Playlist(src);
                p.setPersistentID(j.getString("persistentID"));
                p.setName(j.getString("name"));
                p.setMaster(j.optBoolean("isMaster"));
                p.setVisible(j.optBoolean("isVisible"));
                p.setDistinguishedKind(j.optInt("distinguishedKind", 0));
                String parent = j.optString("parentID");
                // optString returns "" when parentID is absent, so a parent is set only when one
                // is given.
                if (!parent.isEmpty()) {
                    p.setParentPersistentID(parent);
                }
                // The kind is an index into the enum's values; a missing or out-of-range index
                // throws, is printed, and the playlist is kept without a kind.
                try {
                    Playlist.ITLibPlaylistKind kind = Playlist.ITLibPlaylistKind.values()[j.getInt("kind")];
                    p.setKind(kind);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                setPlaylistTracks(pid_array, p);
                this.playlists.put(p.getPersistentID(), p);
            }

        }

    }

    /**
     * Resolves the playlist's persistent IDs to tracks, keeping their order. Unknown IDs are
     * skipped and listed together in one error line; for example, IDs A,B,C where only B is known
     * give tracks [B] and the message "A,C".
     */
    private void setPlaylistTracks(JSONArray pid_array, Playlist p) throws JSONException {
        ArrayList<Track> tracks = new ArrayList<Track>();
        String errs = "";
        for (int x = 0; x < pid_array.length(); x++) {
            String pid = pid_array.getString(x);
            Track t = this.tracks.get(pid);
            if (t != null) {
                tracks.add(t);
            } else {
                if (!errs.isEmpty()) {
                    errs += ",";
                }
                errs += pid;
            }
        }
        p.setTracks(tracks);
        if (!errs.isEmpty()) {
            System.err.println("Error finding tracks for " + p + " " + errs);
        }
    }

    /**
     * Throws IOException when the file is missing; otherwise parses the whole file as one JSON
     * object and reads it.
     */
    public static ITunesJSONReader testReader(File jsonFile, int src) throws Exception {
        if (!jsonFile.exists()) {
            throw new IOException("Unable to find iTunes JSON '" + jsonFile.getCanonicalPath() + "'");
        }
        JSONObject obj = new JSONObject(FileUtil.readFileAsString(jsonFile));
        ITunesJSONReader r = new ITunesJSONReader(obj, src);
        return r;
    }

    public static ITunesJSONReader testReader(int src) throws Exception {
        // Uses a fixed path that depends only on whether the platform is a Mac.
        String path = Platform.isMac() ? "/Volumes/Media/_supersync/supersync_itunes.json" : "M:\\_supersync\\supersync_itunes.json";
        File f = new File(path);
        return testReader(f, src);
    }

    public static void main(String[] args) {
        try {
            maxDebug = true;

            new EventTimer();
            testReader(1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    private String libraryPersistentID = "";

    public void setLibraryPersistentID(String pid) {
        this.libraryPersistentID = pid;
    }

    @Override
    public String getLibraryPersistentID() {
        return this.libraryPersistentID;
    }

    @Override
    public ITunesLibraryReaderListener getListener() {
        return this;
    }

    public HashMap<String, Playlist> getPlaylists() {
        return playlists;
    }

    public HashMap<String, Track> getTracks() {
        return tracks;
    }

    ////////
    //// EVENTS
    @Override
    public void takeLibraryInfo(String key, Object data) throws InterruptedException {
        info.put(key, data);
    }

    @Override
    public void takePlaylist(Map<String, Object> map, ArrayList<Integer> trackIDsAsInt) throws InterruptedException {
    }

    @Override
    public void takeTrack(Map<String, Object> map) throws InterruptedException {
        // Each map key is looked up as an XML element name; keys with no element are ignored, and
        // logged only in beta builds, and known values are stored through a Comparable cast.
        Track t = new Track(src);
        try {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                TrackElement elem = TrackElementManager.instance.findByXML(e.getKey());
                if (elem != null) {
                    t.setMeta(elem, (Comparable) e.getValue());
                } else {
                    if (Version.isBeta)
                        DebugLog.println("XML Not found: " + e.getKey() + "=" + e.getValue());
                }

            }
            if (!t.hasPersistentID()) {
                System.out.println("No persistent ID for track:" + t);
            }

            // Every XML boolean flag is set explicitly, so a flag absent from the map ends up
            // false, not left at its previous state.
            for (TrackElement e : TrackElementManager.instance.xmlFlagBooleans) {
                Object b = map.get(e.xmlName());
                if (b == null) {
                    t.setFlag(e.flag, false);
                } else {
                    t.setFlag(e.flag, (boolean) b);
                }
            }

            String location =  (String) map.get("Location");
            if (location != null) {
                assert (location.length() > 0);
                // A non-empty converted path means a local file, which is marked as not on the
                // cloud. Otherwise the raw location is kept: a non-"file" location with Track Type
                // "URL" gets the URL kind, and one starting with http or ftp is flagged as a URL
                // track.
                String fullPath = ITunesXMLReader.locationToAbsoluteFilePath(location);
                if (fullPath.length() > 0) {
                    t.setFile(new File(fullPath));
                    t.setFlag(TrackFlag.kOnCloud, false);
                } else {
                    if (!location.startsWith("file")) {
                        if ("URL".equals(map.get("Track Type"))) {
                            t.setITunesMediaKind(ITunesMediaKind.URL);
                        }
                        if (location.startsWith("http") || location.startsWith("ftp")) {
                            t.setFlag(TrackFlag.kURLTrack, true);
                        }
                        if (SuperSyncConstants.supersync_dev_only) {
                            if (!t.getFlag(TrackFlag.kURLTrack)) {
                                DebugLog.println("file location err... " + location);
                            }
                        }
                    }
                    t.setLocation(location);
                }
            } else {
                // A track with no Location and Track Type "Remote" is marked as on the cloud and
                // not missing; either way its location is set to null.
                String trackType = (String) map.get("Track Type");
                if ("Remote".equals(trackType)) {
                    t.setFlag(TrackFlag.kOnCloud, true);
                    t.setFlag(TrackFlag.kNotFound, false);
                }
                t.setLocation(location);

            }

            // setRequired runs both here and in the catch block, so it is called whether or not
            // the track's fields converted.
            t.setRequired();
            
            // When the format is unknown, the kind is inferred from the "Kind" string together
            // with the file extension; a null result leaves the kind as it was.
            if (t.formatUnknown())
            {
                String k =  (String) map.get("Kind");
                    if (k != null)
                    {
                        MediaKind mk = MediaKind.getFromITunesKind(k, t.getExtension());
                        if (mk != null)
                        {
                            t.setKind(mk);
                        }
                    }
            }

            String k = t.getPersistentID();
            assert (k != null && !k.isEmpty());
            // The track is added only at this last step, so a track that throws anywhere above is
            // never stored; a repeated persistent ID replaces the earlier track.
            tracks.put(k, t);

        } catch (Throwable th) {
            t.setRequired();
            if (Version.isBeta) {
                th.printStackTrace();
                NuUtils.inspectMap(map);
                DebugLog.report("error taking track:" + t.inspect(","));
            }
        }
    }
}
