/*
 * Checks a track against one upload filter and returns "" or the reason it fails.
 */
package ss.server;

import ss.tracks.Track;
import ss.tracks.TrackElement;

public class UploadManager {

	/**
	 * "" when the track passes the filter, else why not.
	 */
	public static String isFiltered(UploadFilter f, Track t) {
		if (f.skipVideo && t.hasVideo())
			return "Video filtered";
		Object size = t.getMetaObjectIf(TrackElement.kSize);
		// The size comes from the Size metadata, else from the file's length if the file exists,
		// else 0, so an unknown size never exceeds maxSize.
		long bytes = size != null ? (Long) size : t.getFileExists() != null ? t.getFile().length() : 0;
		if (f.maxSize > 0 && bytes > f.maxSize)
			return "Larger than " + f.maxSize + " bytes";
		return "";
	}
}
