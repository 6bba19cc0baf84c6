/*
 * A library track. Its metadata sits in an EnumMap keyed by TrackElement, its boolean elements are
 * kept as TrackFlags, and it also holds its file and media kind. setMeta converts each value to
 * its element's declared type and routes flag elements into the flag set, and getMetaObjectIf
 * reads them back the same way. A counter shared by all tracks follows the highest Track ID set,
 * so setRequired can assign IDs above every loaded one.
 */
package ss.tracks;

import java.io.File;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One track of a library, on the side (0 local, 1 remote) of the source that holds it.
 */
public class Track {

	/**
	 * The highest Track ID set on any track, in any library.
	 */
	static final AtomicInteger nextTrackID = new AtomicInteger(0);

	public final int side;
	final EnumMap<TrackElement, Comparable<?>> meta = new EnumMap<>(TrackElement.class);
	final EnumSet<TrackFlag> flags = EnumSet.noneOf(TrackFlag.class);
	File file;
	MediaKind kind;
	ITunesMediaKind iTunesMediaKind = ITunesMediaKind.Music;

	public Track(int side) {
		this.side = side;
	}

	public boolean isLocal() {
		return side == 0;
	}

	public boolean isRemote() {
		return side == 1;
	}

	/**
	 * Stores a value as its element's type; a flag element sets its flag.
	 */
	@SuppressWarnings("rawtypes")
	public void setMeta(TrackElement e, Comparable v) {
		if (v instanceof Number && e.typ == Integer.class) {
			// Integer elements are narrowed with intValue and raise the shared counter. Setting
			// 500 when the counter is 12 makes it 500, so the next assigned ID is 501.
			v = ((Number) v).intValue();
			nextTrackID.accumulateAndGet((Integer) v, Math::max);
		} else if (v instanceof Number && e.typ == Long.class)
			v = ((Number) v).longValue();
		else if (e.typ == String.class && v != null)
			v = v.toString();
		if (e.flag != null)
			setFlag(e.flag, Boolean.TRUE.equals(v));
		else if (v == null)
			meta.remove(e);
		else
			meta.put(e, v);
	}

	public Object getMetaObjectIf(TrackElement e) {
		if (e.flag != null)
			return getFlag(e.flag) ? Boolean.TRUE : null;
		return meta.get(e);
	}

	public Map<TrackElement, Comparable<?>> getMeta() {
		return meta;
	}

	String string(TrackElement e) {
		Object o = meta.get(e);
		return o == null ? "" : o.toString();
	}

	public String getName() {
		return string(TrackElement.kName);
	}

	public String getArtist() {
		return string(TrackElement.kArtist);
	}

	public String getAlbum() {
		return string(TrackElement.kAlbum);
	}

	public String getPersistentID() {
		return string(TrackElement.kPersistentID);
	}

	public boolean hasPersistentID() {
		return !getPersistentID().isEmpty();
	}

	public int getITunesID() {
		Object o = meta.get(TrackElement.kTrackID);
		// -1 means no Track ID. The cast holds because setMeta stores this element as an Integer.
		return o == null ? -1 : (Integer) o;
	}

	public boolean getFlag(TrackFlag f) {
		return flags.contains(f);
	}

	public void setFlag(TrackFlag f, boolean b) {
		if (b)
			flags.add(f);
		else
			flags.remove(f);
	}

	public void setFile(File f) {
		file = f;
	}

	public File getFile() {
		return file;
	}

	public File getFileExists() {
		// Also null when a file is set but is missing on disk.
		return file != null && file.exists() ? file : null;
	}

	public String getFilePath() {
		return file == null ? "" : file.getPath();
	}

	public void setLocation(String location) {
		setMeta(TrackElement.kLocation, location);
	}

	public String getURL() {
		return string(TrackElement.kLocation);
	}

	public String getExtension() {
		String n = file != null ? file.getName() : getURL();
		n = n.substring(n.lastIndexOf('/') + 1);
		int dot = n.lastIndexOf('.');
		return dot < 0 ? "" : n.substring(dot + 1).toLowerCase();
	}

	public void setKind(MediaKind k) {
		kind = k;
	}

	public MediaKind getKind() {
		// An unset kind is derived from the extension on every call and may be null.
		return kind != null ? kind : MediaKind.fromExtension(getExtension());
	}

	public boolean formatUnknown() {
		// Only the stored kind counts, so a track whose extension is known still reports unknown
		// until setRequired stores its kind.
		return kind == null || kind.format == MediaKind.Format.kUnknownFormat;
	}

	public boolean hasVideo() {
		// Uses the flag or the stored kind; a kind derived from the extension is not considered.
		return getFlag(TrackFlag.kHasVideo) || (kind != null && kind.isVideoKind());
	}

	public void setITunesMediaKind(ITunesMediaKind k) {
		iTunesMediaKind = k;
	}

	/**
	 * Gives a track that lacks them a persistent ID, a Track ID and the kind of its extension.
	 */
	public void setRequired() {
		if (!hasPersistentID())
			setMeta(TrackElement.kPersistentID, String.format("%016X", ThreadLocalRandom.current().nextLong()));
		if (getITunesID() == -1)
			setMeta(TrackElement.kTrackID, nextTrackID.incrementAndGet());
		// Stores the kind derived from the extension, which may be null.
		kind = getKind();
	}

	public String inspect(String sep) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<TrackElement, Comparable<?>> e : meta.entrySet())
			b.append(b.length() > 0 ? sep : "").append(e.getKey().xmlName()).append('=').append(e.getValue());
		return b.toString();
	}

	@Override
	public String toString() {
		return getName() + " - " + getArtist();
	}
}
