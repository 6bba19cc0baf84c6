/*
 * Checks that Headless.openLocal turns folder arguments into the headless local library: the two
 * audio files count as tracks, the text file does not, the source becomes Source.getLocal(), and
 * its main directory is the folder's absolute path.
 */
package ss.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ss.sources.Source;
import ss.sources.SourceKind;

class HeadlessTest {

	@Test
	void startOpensTheFoldersAsTheLocalLibrary(@TempDir Path dir) throws Exception {
		System.setProperty("ss.home", dir.resolve("home").toString());
		Files.write(dir.resolve("a.mp3"), new byte[10]);
		Files.write(dir.resolve("b.m4a"), new byte[20]);
		Files.write(dir.resolve("notes.txt"), new byte[5]);
		Source local = Headless.openLocal(new String[] { dir.toString() });
		assertEquals(SourceKind.kHeadless, local.getKind());
		assertEquals(2, local.getCount());
		assertEquals(local, Source.getLocal());
		assertEquals(new File(dir.toString()).getAbsolutePath(), local.getMainDirectoryPath());
	}
}
