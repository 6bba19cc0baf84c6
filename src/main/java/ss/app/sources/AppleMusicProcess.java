package ss.app.sources;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Drives the Music app through its helper command (setting ss.musicHelper), which prints JSON.
 */
public class AppleMusicProcess {

	static AppleMusicProcess instance = new AppleMusicProcess();

	public static AppleMusicProcess getInstance() {
		return instance;
	}

	/**
	 * Runs the helper with a command word and its arguments; an exit code other than 0 throws.
	 */
	JSONObject run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("ss.musicHelper", "music-helper").trim().split("\\s+")));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new Exception("Music helper " + args[0] + " failed: " + err.trim());
		return new JSONObject(out);
	}

	public JSONObject ping() throws Exception {
		return run("ping");
	}

	public JSONObject library() throws Exception {
		return run("library");
	}

	/**
	 * Adds the file to the app's library; answers its persistent ID.
	 */
	public JSONObject add(File f) throws Exception {
		return run("add", f.getAbsolutePath());
	}

	public JSONObject update(String persistentID, JSONObject meta) throws Exception {
		return run("update", persistentID, meta.toString());
	}
}
