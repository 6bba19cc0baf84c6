/*
 * Tests how each kind of library source is built, saved, reloaded and refused, using a music
 * folder m holding a/one.mp3, a/two.m4a, b/three.mp3 and b/x.txt, and an XML library from xml()
 * listing one, three and a playlist Mix. names flattens a source into a sorted string of track
 * names and playlists, so N3 is the folder scan and X2 the XML import. Teardown closes whatever
 * Source.getSources(0) returns. Further tests cover the JSON reader, add and sync refusal reasons,
 * and location URL to path conversion.
 */
package ss.sources;

import static org.junit.jupiter.api.Assertions.*;
import static ss.app.sources.SourceFactory.*;
import static ss.sources.SourceKind.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import ss.app.sources.XMLSource;
import ss.itunes.*;
import ss.playlists.Playlist;
import ss.progress.NullProgressTask;
import ss.tracks.*;

class LibraryTest {
	/**
	 * N3 leaves out x.txt, which is no track; X2 marks three with * for video, and Mix lists three
	 * before one, as in the item order of xml().
	 */
	static String N3 = "[one, three, two]", X2 = "[Mix[three - , one - ], one, three*]";
	@TempDir
	Path d;
	File m;
	NullProgressTask np = new NullProgressTask();

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty("ss.home", d + "/h");
		m = new File(d + "/m");
		for (String f : "a/one.mp3 a/two.m4a b/three.mp3 b/x.txt".split(" "))
			put(new File(m, f), "1");
	}

	@AfterEach
	void close() {
		for (var s : Source.getSources(0))
			SourceManager.instance.closeSource(s);
	}

	static File put(File f, String s) throws IOException {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), s);
		return f;
	}

	static String names(Source s) {
		var n = new TreeSet<String>();
		for (Track t : s.getAllTracks())
			n.add(t.getName() + (t.hasVideo() ? "*" : "") + (t.getFileExists() == null ? "?" : ""));
		for (var p : s.getPlaylists())
			n.add(p + "" + p.getTracks());
		return "" + n;
	}

	String xml() {
		// Each %1$d is the track ID, also used after P for the persistent ID; the curly braces
		// become key tags at the end.
		String t = "{%d}<dict>{Track ID}<integer>%1$d</integer>{Persistent ID}<string>P%1$d</string>{Name}<string>%s</string>{Location}<string>file://localhost" + m + "/%s</string>%s</dict>";
		return ("<plist><dict>{Music Folder}<string>file://localhost" + m + "/</string>{Tracks}<dict>" + String.format(t, 1, "one", "a/one.mp3", "")
				+ String.format(t, 2, "three", "b/three.mp3", "{Has Video}<true/>") + "</dict>{Playlists}<array><dict>{Name}<string>Mix</string>{Playlist Persistent ID}<string>L</string>"
				+ "{Playlist Items}<array><dict>{Track ID}<integer>2</integer></dict><dict>{Track ID}<integer>1</integer></dict></array></dict></array></dict></plist>").replace("{", "<key>").replace("}", "</key>");
	}

	@Test
	void folderLibrary() throws Exception {
		// The test expects the reopened library to show only the three saved tracks, not new.mp3
		// added after the save.
		FileDirectorySourceWithProgress(0, m).save();
		close();
		put(new File(m, "new.mp3"), "1");
		assertEquals(N3, names(FileDirectorySourceWithProgress(0, m)));
	}

	@Test
	void serverFolders() throws Exception {
		// Two folders merge into one local library with the same three tracks.
		createHeadlessSource(0, List.of(new MediaDirectory(new File(m, "a")), new MediaDirectory(new File(m, "b"))), np);
		assertEquals(N3, names(Source.getLocal()));
	}

	@Test
	void savedLibrary() throws Exception {
		var s = FileDirectorySourceWithProgress(0, m);
		s.save();
		close();
		// A saved index loads into another slot with its kind and tracks.
		var r = loadSource(1, s.getIndexFile(), np);
		assertEquals(kKindDiskLibrary, r.getKind());
		assertEquals(N3, names(r));
		assertEquals(kKindDiskLibrary, loadSourceWithProgress(0, s.getIndexFile()).getKind());
		// A text file and a JSON without library content are both refused with the same message
		// naming the file.
		for (File f : new File[] { new File(m, "b/x.txt"), put(new File(m, "r.json"), "{'tracks':[]}") })
			assertEquals("Invalid source file " + f, assertThrows(Exception.class, () -> loadSource(1, f, np)).getMessage());
	}

	@Test
	void newLibraryByKind() throws Exception {
		assertTrue(createSourceWithProgress(0, kKindXML) instanceof XMLSource);
		assertTrue(createSourceWithProgress(1, kHeadless) instanceof HeadlessSource);
		close();
		// With everything closed, the iPod and network kinds give null when created by kind alone.
		assertNull(createSourceWithProgress(0, kKindIPod));
		assertNull(createSourceWithProgress(1, kKindNetworkSuperSync));
	}

	@Test
	void xmlLibrary() throws Exception {
		var x = put(new File(d + "/Music/iTunes/iTunes Library.xml"), xml());
		var s = newITunesXMLSourceWithProgress(x, 0, false);
		assertEquals(kITunesLibrary, s.getKind());
		assertEquals(X2, names(s));
		// Importing leaves the XML file unchanged.
		assertEquals(xml(), Files.readString(x.toPath()));
		// While the library is still open, the true variant gives null; after closing it gives an
		// XML-kind source.
		assertNull(newITunesXMLSourceWithProgress(x, 0, true));
		close();
		// An unparsable file gives null and leaves no local source open.
		assertNull(newITunesXMLSourceWithProgress(put(new File(m, "bad.xml"), "x"), 0, false));
		assertNull(Source.getLocal());
		assertEquals(kKindXML, newITunesXMLSourceWithProgress(x, 0, true).getKind());
		close();
		// user.home is moved to d, so the default lookup finds the library file written above with
		// its 2 tracks.
		System.setProperty("user.home", "" + d);
		assertEquals(2, createDefaultITunesSource().getCount());
		var r = createRemoteXMLSource(np);
		assertTrue(r.getClass() == XMLSource.class && r.isRemote());
	}

	@Test
	void xmlExport() throws Exception {
		var x = put(new File(m, "l.xml"), xml());
		var i = newITunesXMLSourceWithProgress(x, 1, false).getIndexFile();
		// Here the import rewrites the file, yet reopening it and loading the saved index both
		// still give X2.
		assertNotEquals(xml(), Files.readString(x.toPath()));
		close();
		assertEquals(X2, names(newITunesXMLSourceWithProgress(x, 1, true)));
		close();
		assertEquals(X2, names(loadSource(1, i, np)));
	}

	@Test
	void jsonReader() throws Exception {
		// Single quotes are accepted by org.json; F is a local video m4a, U an http track, C a
		// remote-type track, and Mix lists C, an unknown X and F.
		String j = "{'tracks':[{'Persistent ID':'F','Has Video':true,'Location':'file:///a.m4a'},{'Persistent ID':'U','Location':'http://h/u.mp3'},{'Persistent ID':'C','Track Type':'Remote'}],"
				+ "'playlists':[{'persistentID':'D','name':'Folder','kind':2},{'persistentID':'L','name':'Mix','kind':1,'pids':['C','X','F']}]}";
		var r = new ITunesJSONReader(new JSONObject(j), 1);
		var t = r.getTracks();
		var f = t.get("F");
		assertEquals("/a.m4a", f.getFilePath());
		assertEquals("m4a", "" + f.getKind());
		// side is the 1 given to the reader's constructor.
		assertTrue(f.hasVideo() && f.side == 1 && t.get("U").getFlag(TrackFlag.kURLTrack) && t.get("C").getFlag(TrackFlag.kOnCloud));
		var p = r.getPlaylists().get("L");
		// The unknown pid X is dropped, keeping C and F in order.
		assertEquals(List.of(t.get("C"), f), p.getTracks());
		assertEquals("smart", "" + p.getKind());
		assertEquals(List.of(), r.getPlaylists().get("D").getTracks());
		// main(null) runs with j written to this path and stderr captured; its report must name
		// Mix and the missing X.
		var fixed = Files.writeString(Path.of("M:\\_supersync\\supersync_itunes.json"), j);
		var err = System.err;
		var b = new ByteArrayOutputStream();
		System.setErr(new PrintStream(b));
		ITunesJSONReader.main(null);
		System.setErr(err);
		Files.delete(fixed);
		assertTrue(b.toString().contains("Error finding tracks for Mix X"));
	}

	/**
	 * The track's name is the first letter of f, so a.mp3 and a.m4a share the name a.
	 */
	Track t(String f) {
		var t = new Track(0);
		t.setFile(new File(f));
		t.setMeta(TrackElement.kName, f.substring(0, 1));
		t.setRequired();
		return t;
	}

	@Test
	void addRules() {
		var s = new FileDirectorySource(0);
		s.addTrack(t("a.mp3"));
		s.disallowFormat(MediaKind.Format.kM4BFormat);
		// ogg is never accepted, m4b is refused after disallowFormat, a.m4a matches the name of
		// a.mp3 already added, and c.m4a passes until the library is read-only.
		assertEquals("Unsupported format 'ogg'", s.ok2Add(t("b.ogg")));
		assertEquals("Unsupported format 'm4b'", s.canSync(t("b.m4b")));
		assertEquals("Already in library", s.canSync(t("a.m4a")));
		assertEquals("", s.canSync(t("c.m4a")));
		s.setReadOnly(true);
		assertEquals("Library is read-only", s.canSync(t("c.m4a")));
		var p = new Playlist(0);
		// A plain playlist syncs; master is checked before folder kind, and folder kind before
		// distinguished kind 4, since each later setting's reason wins while the earlier ones are
		// still set.
		assertEquals("", p.canSync());
		p.setDistinguishedKind(4);
		assertEquals("Special playlist", p.canSync());
		p.setKind(Playlist.ITLibPlaylistKind.folder);
		assertEquals("Playlist kind folder", p.canSync());
		p.setMaster(true);
		assertEquals("Master playlist", p.canSync());
	}

	@Test
	void locationToPath() {
		java.util.function.UnaryOperator<String> l = ITunesXMLReader::locationToAbsoluteFilePath;
		// %20 becomes a space while + stays; both a localhost and an empty host give a root path,
		// and a non-file URL gives an empty string.
		assertEquals("/a b/c+d.mp3", l.apply("file://localhost/a%20b/c+d.mp3"));
		assertEquals("/x", l.apply("file:///x"));
		assertEquals("", l.apply("http://h/x"));
		String os = System.getProperty("os.name");
		// With os.name set to Windows, the slash before a drive letter is dropped; the real name
		// is set back afterwards.
		System.setProperty("os.name", "Windows");
		assertEquals("C:/a", l.apply("file:///C:/a"));
		System.setProperty("os.name", os);
	}
}
