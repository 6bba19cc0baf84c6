package ss.sources;

import java.io.File;

/**
 * One folder of media files.
 */
public class MediaDirectory {

	public final File dir;

	public MediaDirectory(File dir) {
		this.dir = dir;
	}
}
