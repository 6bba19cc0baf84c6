/*
 * Parses an iTunes-style plist into the JSON library form: a mediaFolderPath, a tracks array of
 * the raw track dicts, and playlists whose members are listed by track persistent ID. value turns
 * plist elements into maps, lists and scalars. readLibraryJSON first maps each Track ID to its
 * Persistent ID, then resolves playlist items through that map.
 */
package ss.itunes;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ss.platform.Platform;
import ss.playlists.Playlist.ITLibPlaylistKind;

/**
 * Reads an iTunes-style plist XML library into the library JSON that ITunesJSONReader reads.
 */
public class ITunesXMLReader {

	/**
	 * The local path of a file:// location, "" for any other location.
	 */
	public static String locationToAbsoluteFilePath(String location) {
		if (!location.startsWith("file://"))
			return "";
		String p = location.substring(location.startsWith("file://localhost") ? 16 : 7);
		// Plus signs are turned into %2B so the decoder keeps them literal; for example, "a+b%20c"
		// decodes to "a+b c".
		p = URLDecoder.decode(p.replace("+", "%2B"), StandardCharsets.UTF_8);
		// On Windows, leading slashes before a drive letter are removed, so /C:/Music becomes
		// C:/Music.
		if (Platform.isWindows() && p.matches("/+[A-Za-z]:.*"))
			p = p.replaceFirst("^/+", "");
		return p;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject readLibraryJSON(File xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Stops the parser from loading the DTD named in the plist's doctype.
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element plist = f.newDocumentBuilder().parse(xml).getDocumentElement();
		// The library is the first element inside plist, and it is cast as a dict.
		Map<String, Object> lib = (Map<String, Object>) value(children(plist).get(0));

		JSONObject out = new JSONObject();
		Object folder = lib.get("Music Folder");
		out.put("mediaFolderPath", folder == null ? "" : locationToAbsoluteFilePath(folder.toString()));
		JSONArray tracks = new JSONArray();
		// Tracks are read first because playlists refer to tracks by Track ID, and those IDs are
		// rewritten to persistent IDs through this map.
		HashMap<Object, Object> pidOf = new HashMap<>();
		for (Object t : ((Map<String, Object>) lib.getOrDefault("Tracks", Map.of())).values()) {
			Map<String, Object> m = (Map<String, Object>) t;
			pidOf.put(m.get("Track ID"), m.get("Persistent ID"));
			tracks.put(new JSONObject(m));
		}
		out.put("tracks", tracks);
		JSONArray playlists = new JSONArray();
		for (Object o : (List<Object>) lib.getOrDefault("Playlists", List.of())) {
			Map<String, Object> m = (Map<String, Object>) o;
			JSONObject p = new JSONObject();
			p.put("persistentID", m.get("Playlist Persistent ID"));
			p.put("name", m.get("Name"));
			p.put("isMaster", Boolean.TRUE.equals(m.get("Master")));
			// Visible defaults to true when the key is absent, while Master counts only when it is
			// present and true.
			p.put("isVisible", !Boolean.FALSE.equals(m.get("Visible")));
			p.put("distinguishedKind", m.getOrDefault("Distinguished Kind", 0L));
			// Folder takes precedence over Smart Info. The kind is stored by its ordinal, so the
			// order of the enum constants matters.
			p.put("kind", (Boolean.TRUE.equals(m.get("Folder")) ? ITLibPlaylistKind.folder : m.containsKey("Smart Info") ? ITLibPlaylistKind.smart : ITLibPlaylistKind.regular).ordinal());
			p.put("parentID", m.getOrDefault("Parent Persistent ID", ""));
			JSONArray pids = new JSONArray();
			for (Object item : (List<Object>) m.getOrDefault("Playlist Items", List.of()))
				pids.put(pidOf.getOrDefault(((Map<String, Object>) item).get("Track ID"), ""));
			p.put("pids", pids);
			playlists.put(p);
		}
		out.put("playlists", playlists);
		return out;
	}

	static List<Element> children(Node n) {
		ArrayList<Element> out = new ArrayList<>();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				out.add((Element) c);
		return out;
	}

	/**
	 * A plist value: dict as a Map, array as a List, integer as Long, true/false as Boolean, others as
	 * text.
	 */
	static Object value(Element e) {
		List<Element> kids = children(e);
		switch (e.getTagName()) {
		case "dict":
			Map<String, Object> m = new LinkedHashMap<>();
			// Dict children alternate between key and value; a trailing key with no value is
			// ignored.
			for (int i = 0; i + 1 < kids.size(); i += 2)
				m.put(kids.get(i).getTextContent(), value(kids.get(i + 1)));
			return m;
		case "array":
			List<Object> l = new ArrayList<>();
			for (Element k : kids)
				l.add(value(k));
			return l;
		case "integer":
			return Long.parseLong(e.getTextContent().trim());
		case "true":
		case "false":
			// The tag name itself, "true" or "false", gives the Boolean.
			return Boolean.valueOf(e.getTagName());
		default:
			return e.getTextContent();
		}
	}
}
