/*
 * A source whose library lives on a remote server reached over HTTP. Every request goes through
 * send, which adds Basic auth from the site and hands the request to ConnectionMgr, which throws
 * on any non-2xx status. postInit fetches /library and installs it. takeNewUpload posts a track's
 * file with its string metadata and adds the track the server answers with. save replaces the
 * server's playlists with one PUT.
 */
package ss.app.sources;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ss.itunes.ITunesJSONReader;
import ss.net.ConnectionMgr;
import ss.playlists.Playlist;
import ss.progress.IProgress;
import ss.sites.NetworkSite;
import ss.sources.Source;
import ss.sources.SourceKind;
import ss.tracks.Track;
import ss.tracks.TrackElement;

/**
 * A remote server's library, over HTTP with Basic auth.
 */
public class NetSource extends Source {

	final NetworkSite site;

	public NetSource(NetworkSite site, int side) {
		super(side);
		this.site = site;
	}

	/**
	 * The open remote source when it is a NetSource, else null.
	 */
	public static NetSource getNetSource() {
		Source r = getRemote();
		return r instanceof NetSource ? (NetSource) r : null;
	}

	public NetworkSite getSite() {
		return site;
	}

	@Override
	public SourceKind getKind() {
		return SourceKind.kKindNetworkSuperSync;
	}

	@Override
	public String getName() {
		return site.getURL();
	}

	byte[] send(String method, String path, byte[] body) throws Exception {
		// The credentials are user:password, Base64-encoded below as UTF-8 bytes.
		String auth = site.getUserName() + ":" + site.getPassword();
		// A path starting with "http" is used as a full URL, as a track's URL may be; any other
		// path, e.g. "/library", is appended to the site's URL.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : site.getURL() + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)))
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofByteArray(body));
		return ConnectionMgr.instance.send(b);
	}

	/**
	 * Reads the remote library.
	 */
	public void doConnectBlock() throws Exception {
		JSONObject j = new JSONObject(new String(send("GET", "/library", null), StandardCharsets.UTF_8));
		setLibrary(new ITunesJSONReader(j, getSourceID()));
	}

	@Override
	public void postInit(IProgress p) throws Exception {
		p.setTask("Connecting...", site.getURL());
		doConnectBlock();
	}

	/**
	 * Downloads a remote track's file to the given file.
	 */
	public void download(Track t, File to) throws Exception {
		// CREATE_NEW makes the write throw when the target already exists, so an existing file is
		// never overwritten.
		Files.write(to.toPath(), send("GET", t.getURL(), null), StandardOpenOption.CREATE_NEW);
	}

	/**
	 * Uploads the track's file and metadata, and adds the track the server answers with.
	 */
	@Override
	public String takeNewUpload(Track t) {
		try {
			File f = t.getFileExists();
			if (f == null)
				throw new FileNotFoundException("No file for " + t);
			// The file name goes first in the query. Each string-typed metadata element follows as
			// xmlName=value, and both sides are URL-encoded.
			String q = "?file=" + URLEncoder.encode(f.getName(), StandardCharsets.UTF_8);
			for (Map.Entry<TrackElement, Comparable<?>> e : t.getMeta().entrySet())
				if (e.getKey().typ == String.class && e.getKey() != TrackElement.kPersistentID && e.getKey() != TrackElement.kLocation)
					q += "&" + URLEncoder.encode(e.getKey().xmlName(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue().toString(), StandardCharsets.UTF_8);
			JSONObject answer = new JSONObject(new String(send("POST", "/tracks" + q, Files.readAllBytes(f.toPath())), StandardCharsets.UTF_8));
			// The one answered track is wrapped in a one-track library JSON that carries this
			// source's media folder. ITunesJSONReader then builds the Track just as it would on a
			// full import.
			JSONObject lib = new JSONObject().put("mediaFolderPath", mainDirectoryPath).put("tracks", new JSONArray().put(answer));
			tracks.addAll(new ITunesJSONReader(lib, getSourceID()).getTracks().values());
			return "";
		} catch (Exception e) {
			return "Upload failed: " + e.getMessage();
		}
	}

	/**
	 * Sends its playlists to the server.
	 */
	@Override
	public void save() throws Exception {
		JSONArray ps = new JSONArray();
		for (Playlist p : playlists)
			ps.put(playlistJSON(p));
		// All playlists go in a single JSON body, so the server receives the whole set at once.
		send("PUT", "/playlists", new JSONObject().put("playlists", ps).toString().getBytes(StandardCharsets.UTF_8));
	}
}
