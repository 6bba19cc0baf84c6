/*
 * Tests the music-app library source, which reaches its library through a helper command named by
 * the ss.musicHelper property and stored in music_library.json in the served folder. Setup puts
 * two audio files in lib and points the helper at lib, so every source starts with 2 tracks. The
 * tests cover loading from a saved file, taking an upload and updating it, which media kinds are
 * refused, and the error text when the helper cannot start or fails.
 */
package ss.app.sources;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ss.progress.NullProgressTask;
import ss.sources.SourceKind;
import ss.tracks.MediaKind;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;

class MusicSourceTest {

	@TempDir
	Path dir;
	Path lib;

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty("ss.home", dir.resolve("home").toString());
		lib = Files.createDirectories(dir.resolve("lib"));
		Files.write(lib.resolve("a.mp3"), new byte[10]);
		Files.write(lib.resolve("b.m4a"), new byte[20]);
		helper(lib.toString());
	}

	static void helper(String folder) {
		// The command is the interpreter, the script's absolute path and the folder, joined by
		// spaces; the absolute path keeps it working from any working directory.
		System.setProperty("ss.musicHelper", "/usr/bin/python3 " + new File("stubs/music_helper.py").getAbsolutePath() + " " + folder);
	}

	String store() throws Exception {
		return Files.readString(lib.resolve("music_library.json"));
	}

	@Test
	void savedLibraryImportsTheAppsLibrary() throws Exception {
		// A saved file holding only the kind is enough to load; the tracks come from the helper.
		Path saved = Files.writeString(dir.resolve("music.lib"), "{\"kind\":\"kAppleMusic\"}");
		MusicSource ms = (MusicSource) SourceFactory.loadSourceWithProgress(0, saved.toFile());
		// 2 tracks from a.mp3 and b.m4a; the library info also reports 1 playlist.
		assertEquals(2, ms.getCount());
		assertEquals(lib.toString(), ms.getMainDirectoryPath());
		assertEquals("Library", ms.getMainLibrary().getName());
		String info = ms.getLibraryInfo().toString();
		assertTrue(info.contains("Music Importer: tracks=2 playlists=1"), info);
		assertTrue(info.contains("Import Info: Import..."), info);
		assertTrue(ms.test().contains("\"ok\":true"));
	}

	@Test
	void takeNewUploadAddsTheFileToTheApp() throws Exception {
		MusicSource ms = (MusicSource) SourceFactory.createSourceWithProgress(0, SourceKind.kAppleMusic);
		Track t = new Track(0);
		t.setMeta(TrackElement.kName, "Song");
		t.setFile(Files.write(dir.resolve("c.mp3"), new byte[30]).toFile());
		t.setKind(MediaKind.fromExtension("mp3"));
		// An empty string means the upload was taken; the count goes from 2 to 3 and the store
		// gains the track's persistent ID and name.
		assertEquals("", ms.takeNewUpload(t));
		assertEquals(3, ms.getCount());
		assertTrue(store().contains("\"Persistent ID\": \"" + t.getPersistentID() + "\""));
		assertTrue(store().contains("\"Name\": \"Song\""));
		// Importing again from the helper gives the same 3 tracks.
		assertEquals(3, ms.importITunesXML(true, new NullProgressTask()));
		Track gone = new Track(0);
		gone.setFile(dir.resolve("gone.mp3").toFile());
		gone.setKind(MediaKind.fromExtension("mp3"));
		// A track whose file does not exist is refused with a message, and the count stays 3.
		assertTrue(ms.takeNewUpload(gone).startsWith("Upload failed: No file for"));
		assertEquals(3, ms.getCount());

		t.setMeta(TrackElement.kAlbum, "Changed");
		// Changed metadata is written through to the helper's store.
		ms.updateChangedTrack(t, new NullProgressTask());
		assertTrue(store().contains("\"Album\": \"Changed\""));
	}

	@Test
	void refusesVideoAndAudiobooks() throws Exception {
		MusicSource ms = new MusicSource(0);
		// mp3 audio is accepted; m4v video, an m4a whose kind string names video, and m4b are
		// refused.
		assertTrue(ms.supportedMediaKind(MediaKind.fromExtension("mp3")));
		assertFalse(ms.supportedMediaKind(MediaKind.fromExtension("m4v")));
		assertFalse(ms.supportedMediaKind(MediaKind.getFromITunesKind("MPEG-4 video file", "m4a")));
		assertFalse(ms.supportedMediaKind(MediaKind.fromExtension("m4b")));

		Track t = new Track(0);
		t.setFile(new File("x.mp3"));
		t.setKind(MediaKind.fromExtension("mp3"));
		// Refusal reasons come back as text, empty when the track may be added.
		assertEquals("", ms.ok2Add(t));
		t.setFlag(TrackFlag.kHasVideo, true);
		assertEquals("Has video", ms.ok2Add(t));
		t.setFile(new File("x.m4b"));
		t.setKind(MediaKind.fromExtension("m4b"));
		assertEquals("Unsupported format 'm4b'", ms.ok2Add(t));
	}

	@Test
	void connectionCheckAnswersHelperErrors() throws Exception {
		MusicSource ms = (MusicSource) SourceFactory.createSourceWithProgress(0, SourceKind.kAppleMusic);
		// An empty string means the helper answered.
		assertEquals("", ms.checkITunesConnection(new NullProgressTask(), false, false, false));

		// A program path that does not exist makes the launch fail, and the message keeps the
		// launch error.
		System.setProperty("ss.musicHelper", dir.resolve("missing").toString());
		String m = ms.checkITunesConnection(new NullProgressTask(), false, false, false);
		assertTrue(m.startsWith("Error communicating with Apple Music App") && m.contains("Cannot run program"), m);

		// Pointed at a missing folder, the helper starts but its ping fails, and its own error
		// text ends the message.
		helper(dir.resolve("gone").toString());
		m = ms.checkITunesConnection(new NullProgressTask(), false, false, false);
		assertTrue(m.endsWith("Music helper ping failed: music_helper: error: not a folder: " + dir.resolve("gone")), m);
		// The failed checks leave the 2 tracks already loaded in place.
		assertEquals(2, ms.getCount());
	}
}
