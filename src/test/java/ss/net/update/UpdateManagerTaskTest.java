/*
 * Tests the update check against a helper HTTP server started with flags for the latest, oldest
 * and download values it reports. stub must run first: it reads the server's first line for the
 * port, points ss.updateURL at it, and leaves in open so a test can read the request the server
 * logs next. check runs the update thread, waits for the static running flag to clear and returns
 * what the check printed to stderr.
 */
package ss.net.update;

import static org.junit.jupiter.api.Assertions.*;
import static ss.net.update.UpgradeState.*;

import java.io.*;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateManagerTaskTest {

	@TempDir
	Path home;
	BufferedReader in;

	Process stub(String... a) throws Exception {
		ProcessBuilder b = new ProcessBuilder("/usr/bin/python3", "stubs/version_server.py", "--port", "0");
		b.command().addAll(java.util.List.of(a));
		Process p = b.redirectErrorStream(true).start();
		in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// The port is whatever follows the last colon of the server's first line.
		System.setProperty("ss.updateURL", "http://127.0.0.1:" + in.readLine().replaceAll(".*:", "") + "/v");
		return p;
	}

	String check(boolean showError, boolean showAll) throws Exception {
		System.setProperty("ss.home", home.toString());
		PrintStream err = System.err;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Stderr is swapped to capture the messages and put back in finally, even when an
		// assertion fails.
		System.setErr(new PrintStream(b, true));
		try {
			assertTrue(UpdateManagerTask.runUpdateManagerThread(showError, showAll));
			// Polls every 20 ms; the running flag is the only completion signal used here.
			while (UpdateManagerTask.running)
				Thread.sleep(20);
		} finally {
			System.setErr(err);
		}
		return b.toString();
	}

	@Test
	void checkFindsANewerVersion() throws Exception {
		Files.createDirectories(home.resolve("prefs"));
		// The license file supplies the reg value the request should carry.
		Files.writeString(home.resolve("prefs/license.json"), "{\"REG\":\"r1\"}");
		Process p = stub("--latest", "20210101", "--download", "http://dl/x");
		try {
			String out = check(false, false);
			assertTrue(out.contains("New version available") && out.contains("browse to http://dl/x"), out);
			// The server's next line logs the query, which must carry this build's version, reg r1
			// and kind server.
			assertTrue(in.readLine().contains("?version=20200204&reg=r1&kind=server "));
		} finally {
			p.destroy();
		}
	}

	@Test
	void errorsShowOnlyWithShowError() throws Exception {
		Process p = stub("--latest", "20210101", "--oldest", "20200205");
		try {
			String out = check(true, false);
			assertTrue(out.contains("Version Error") && out.contains("oldest supported version is 20200205"), out);
			// With showError off and showAll on, the same version error prints nothing.
			assertEquals("", check(false, true));
		} finally {
			p.destroy();
		}
		// No server listens on port 1, so the request fails to connect.
		System.setProperty("ss.updateURL", "http://127.0.0.1:1/v");
		String out = check(true, false);
		assertTrue(out.contains("Unable to connect...") && out.contains("Error returned: GET http://127.0.0.1:1/v"), out);
	}

	@Test
	void parseResponseComparesWithThisBuild() {
		UpdateManagerTask t = new UpdateManagerTask(false, false);
		// null and 0 give unknown; an equal number means current, a lower one means this build is
		// newer, a higher one older.
		assertEquals(unknown, t.parseResponse(null));
		assertEquals(unknown, t.parseResponse(0));
		assertEquals(using_current, t.parseResponse(20200204));
		assertEquals(using_newer, t.parseResponse(20200203));
		assertEquals(using_older, t.parseResponse(20200205));
	}
}
