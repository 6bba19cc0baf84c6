/*
 * Exercises the auto-sync manager end to end against a local folder library and a remote library
 * served by a helper script run as a separate process. Each test gets its own app home under the
 * temp dir, a headless app and a new AutoSyncManager, and teardown closes source slots 0 and 1 and
 * kills the server. serveAndOpen must run before connect, because it sets url, which connect
 * reads. The tests check why auto-sync refuses to run, what one run copies each way, and how
 * modes, filters and flags hold tracks back.
 */
package ss.app.automate;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ss.app.sources.SourceFactory;
import ss.gui.SuperSyncApp;
import ss.platform.Platform;
import ss.progress.NullProgressTask;
import ss.sites.NetworkSite;
import ss.sites.Site;
import ss.sources.HeadlessSource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.sources.SourceManager;
import ss.tracks.Track;
import ss.tracks.TrackFlag;

class AutoSyncTest {

	@TempDir
	Path dir;
	Process server;
	String url;
	AutoSyncManager m;

	@BeforeEach
	void start() {
		// Set before the app and manager are built, so each test reads and writes its options and
		// libraries under its own temp dir.
		System.setProperty("ss.home", dir.resolve("home").toString());
		Platform.setHeadless(true);
		new SuperSyncApp();
		m = new AutoSyncManager();
	}

	@AfterEach
	void stop() {
		// Only slot 0 (local) and slot 1 (remote) are used; the null check covers tests that never
		// opened one of them.
		for (int s = 0; s < 2; s++)
			if (Source.getSource(s) != null)
				SourceManager.instance.closeSource(Source.getSource(s));
		if (server != null)
			server.destroy();
	}

	/**
	 * Names starting with big get 5000 bytes and the rest 10, so a put filter maxSize of 1000 lets
	 * only the small files through.
	 */
	Path folder(String name, String... files) throws Exception {
		Path p = Files.createDirectories(dir.resolve(name));
		for (String f : files)
			Files.write(p.resolve(f), new byte[f.startsWith("big") ? 5000 : 10]);
		return p;
	}

	Source serveAndOpen(Path r, Path l) throws Exception {
		// Port 0 lets the server pick a free port; its first stdout line ends with the URL, taken
		// after the last space.
		server = new ProcessBuilder("/usr/bin/python3", "stubs/remote_server.py", r.toString(), "--port", "0").start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		url = line.substring(line.lastIndexOf(' ') + 1);
		// The site goes into the manager's options as well, so auto-sync knows which remote to
		// reach.
		m.options.setSite(new Site(url, "user", "secret"));
		return SourceFactory.createHeadlessSource(0, List.of(new MediaDirectory(l.toFile())), new NullProgressTask());
	}

	Source connect(String password) throws Exception {
		// The test expects null when the password is refused.
		return SourceFactory.createNetSource(new NetworkSite(new Site(url, "user", password)));
	}

	static Track find(Source s, String name) {
		// Throws if no track has that name, which fails the test.
		return s.getTracks().stream().filter(t -> t.getName().equals(name)).findFirst().get();
	}

	@Test
	void runCopiesBothWaysOnceThenNothing() throws Exception {
		// Remote starts with rsong; local has one (10 bytes) and big (5000 bytes), which the
		// 1000-byte put filter keeps back.
		Path r = folder("R", "rsong.mp3"), l = folder("L", "one.mp3", "big.m4a");
		Files.writeString(r.resolve("remote_library.json"), "{\"tracks\":[{\"Persistent ID\":\"AB\",\"Track ID\":1,\"Name\":\"rsong\","
				+ "\"file\":\"rsong.mp3\"}],\"playlists\":[{\"persistentID\":\"CD\",\"name\":\"Road\",\"kind\":0,\"pids\":[\"AB\"]}]}");
		serveAndOpen(r, l);
		m.options.setGetMode(AutoSyncMode.Tracks_And_Playlists);
		m.options.setPutMode(AutoSyncMode.Tracks_And_Playlists);
		m.options.putFilters.maxSize = 1000;
		// A refused login leaves no remote open, so auto-sync reports that reason.
		assertNull(connect("wrong"));
		assertEquals("Remote source not open", m.canAutoSync());
		// 1 remote track plus 2 local ones, counted only once the real login has opened both
		// sides.
		assertEquals(3, connect("secret").getCount() + Source.getLocal().getCount());
		// idle starts the due run: rsong comes down, one goes up, big stays local, and each side's
		// library file then holds the other side's playlist or track.
		m.idle();
		assertTrue(Files.exists(l.resolve("rsong.mp3")));
		assertTrue(Files.exists(r.resolve("one.mp3")));
		assertFalse(Files.exists(r.resolve("big.m4a")));
		assertTrue(Files.readString(l.resolve("supersync_library.json")).contains("\"Road\""));
		assertTrue(Files.readString(r.resolve("remote_library.json")).contains("\"one\""));
		// not again for ten minutes; a second pass copies nothing
		assertTrue(m.nextAutoSync > System.currentTimeMillis() + 590000);
		// With playlists off, startTaskNow forces a second run that must copy nothing: local still
		// has one, big, rsong and its library file (4), remote has rsong, one and its library file
		// (3).
		m.options.setGetMode(AutoSyncMode.Tracks);
		m.options.setPutMode(AutoSyncMode.Tracks);
		m.startTaskNow();
		assertEquals(4, l.toFile().list().length);
		assertEquals(3, r.toFile().list().length);
		// 2 remote tracks (rsong, one) plus 3 local (one, big, rsong).
		assertEquals(5, Source.getRemote().getCount() + Source.getLocal().getCount());
	}

	@Test
	void canAutoSyncGivesEachReasonInOrder() throws Exception {
		// Reasons come in a fixed order: modes off, task running, local closed, remote closed,
		// sources in transition, and an empty string once ready.
		assertEquals("Auto-Sync is off", m.canAutoSync());
		assertEquals("Auto Sync is Off", m.getStateString());
		m.options.setSite(new Site("http://127.0.0.1:9", "u", "p"));
		// A site alone does not switch auto-sync on; a get or put mode is needed as well.
		assertEquals("Auto-Sync is off", m.canAutoSync());
		m.options.setPutMode(AutoSyncMode.Tracks);
		m.options.setGetMode(AutoSyncMode.Tracks_And_Playlists);
		// optionsChanged saves the options, so a fresh manager reads back the modes and the site.
		m.optionsChanged();
		AutoSyncManager loaded = new AutoSyncManager();
		assertEquals("Get Tracks and Playlists. Put Tracks. ", loaded.getStateString());
		assertTrue(loaded.options.inspect().contains("127.0.0.1:9"));
		// The task is only installed, never run, to make the manager look busy until doneWorking
		// clears it.
		m.autoSyncTask = new AutoSyncTask(m, m.options, null);
		assertEquals("Task in progress", m.canAutoSync());
		m.doneWorking(m.autoSyncTask);
		assertEquals("Local source not open", m.canAutoSync());
		SourceFactory.createHeadlessSource(0, List.of(new MediaDirectory(folder("L").toFile())), new NullProgressTask());
		assertEquals("Remote source not open", m.canAutoSync());
		HeadlessSource remote = new HeadlessSource(1);
		// Registering the remote and then marking it as opening puts it in transition; the second
		// sourceOpened ends that.
		SourceManager.instance.sourceOpened(remote);
		SourceManager.instance.notifySourceOpening(remote);
		assertEquals("Sources are opening or closing", m.canAutoSync());
		SourceManager.instance.sourceOpened(remote);
		assertEquals("", m.canAutoSync());
	}

	@Test
	void modesFiltersAndFlagsKeepTracksBack() throws Exception {
		// Local r.mp3 shares its name with the remote track but holds different bytes, so the test
		// can see it is never overwritten.
		Path r = folder("R", "r.mp3"), l = folder("L", "a.mp3", "b.mp3", "big.mp3", "v.m4v", "r.mp3");
		Files.writeString(l.resolve("r.mp3"), "mine");
		Source local = serveAndOpen(r, l);
		Source remote = connect("secret");
		m.options.setPutMode(AutoSyncMode.Tracks);
		m.options.putFilters.maxSize = 1000;
		m.options.putFilters.skipVideo = true;
		find(local, "b").setFlag(TrackFlag.kCopyError, true);
		// quit stops the run before it copies a
		Thread run = new Thread(m::startTaskNow);
		run.start();
		// The pause lets the run start before quit interrupts it; the recorded error must be an
		// InterruptedException.
		Thread.sleep(1500);
		m.quit();
		run.join();
		assertInstanceOf(InterruptedException.class, m.lastError);
		// get is Off: the remote track stays; each local one is flagged, too big, video or present
		find(local, "a").setFlag(TrackFlag.kCopySkipped, true);
		m.startTaskNow();
		// Nothing was uploaded: the remote folder still holds only r.mp3 and its library file.
		assertEquals(List.of("r.mp3", "remote_library.json"), List.of(r.toFile().list()).stream().sorted().toList());
		assertEquals(5, local.getCount());
		// a failed copy (its file taken) is an error, a refused one (no file to upload) is skipped
		Track big = find(local, "big"), rt = find(remote, "r");
		// Without its file, big cannot be uploaded and is flagged skipped, while bringing rt down
		// fails because local r.mp3 already holds that name.
		Files.delete(l.resolve("big.mp3"));
		SuperSyncApp.instance.syncTracks(new ArrayList<>(List.of(big, rt)));
		assertTrue(big.getFlag(TrackFlag.kCopySkipped));
		assertTrue(rt.getFlag(TrackFlag.kCopyError));
		// The local file keeps its own content and the remote keeps its single track.
		assertEquals("mine", Files.readString(l.resolve("r.mp3")));
		assertEquals(1, remote.getCount());
	}
}
