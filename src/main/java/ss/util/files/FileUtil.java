/*
 * Reads and writes whole files as UTF-8 text; a write can first create missing parent folders.
 */
package ss.util.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

	public static String readFileAsString(File f) throws IOException {
		return Files.readString(f.toPath(), StandardCharsets.UTF_8);
	}

	public static void writeFile(File f, String s, boolean makeDirs) throws IOException {
		if (makeDirs && f.getParentFile() != null)
			f.getParentFile().mkdirs();
		// Replaces any existing contents of the file.
		Files.writeString(f.toPath(), s, StandardCharsets.UTF_8);
	}
}
