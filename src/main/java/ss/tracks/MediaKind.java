package ss.tracks;

/**
 * A file format, and whether the media is video.
 */
public class MediaKind {

	public enum Format {
		kUnknownFormat("", false), kMP3Format("mp3", false), kM4AFormat("m4a", false), kM4BFormat("m4b", false),
		kM4VFormat("m4v", true), kMP4Format("mp4", true), kWAVFormat("wav", false), kAIFFormat("aif", false);

		final String ext;
		final boolean video;

		Format(String ext, boolean video) {
			this.ext = ext;
			this.video = video;
		}
	}

	public final Format format;
	final boolean video;

	MediaKind(Format format, boolean video) {
		this.format = format;
		this.video = video;
	}

	public boolean isVideoKind() {
		return video;
	}

	/**
	 * The kind of a file extension, null when the extension is not a handled format.
	 */
	public static MediaKind fromExtension(String ext) {
		return getFromITunesKind("", ext);
	}

	public static MediaKind getFromITunesKind(String kind, String ext) {
		for (Format f : Format.values()) {
			if (f != Format.kUnknownFormat && f.ext.equalsIgnoreCase(ext)) {
				String k = kind.toLowerCase();
				return new MediaKind(f, f.video || k.contains("video") || k.contains("movie"));
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return format.ext + (video ? " video" : "");
	}
}
