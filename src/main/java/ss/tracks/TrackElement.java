package ss.tracks;

/**
 * The metadata a track keeps, each under its name in the library XML and JSON.
 */
public enum TrackElement {
	kTrackID("Track ID", Integer.class, null),
	kPersistentID("Persistent ID", String.class, null),
	kName("Name", String.class, null),
	kArtist("Artist", String.class, null),
	kAlbum("Album", String.class, null),
	kKind("Kind", String.class, null),
	kSize("Size", Long.class, null),
	kLocation("Location", String.class, null),
	kHasVideo("Has Video", Boolean.class, TrackFlag.kHasVideo);

	final String xml;
	public final Class<?> typ;
	public final TrackFlag flag;

	TrackElement(String xml, Class<?> typ, TrackFlag flag) {
		this.xml = xml;
		this.typ = typ;
		this.flag = flag;
	}

	public String xmlName() {
		return xml;
	}
}
