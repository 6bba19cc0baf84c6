/*
 * A playlist owned by one side's source, holding its tracks and the iTunes attributes read from a
 * library. Each instance gets a process-wide numeric ID and a random persistent ID of 16 hex
 * digits, which readers may overwrite. canSync uses the master flag, the kind and the
 * distinguished kind to decide whether the playlist may go to the other side.
 */
package ss.playlists;

import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import ss.tracks.Track;

/**
 * A playlist of a library, on the side of the source that holds it.
 */
public class Playlist {

	public enum ITLibPlaylistKind {
		regular, smart, genius, folder, geniusMix
	}

	/**
	 * A shared atomic counter keeps IDs unique across threads, with the first ID being 1.
	 */
	static final AtomicInteger nextID = new AtomicInteger(0);

	/**
	 * The side index of the owning source, as passed to Source.getSource.
	 */
	public final int source;
	final int id = nextID.incrementAndGet();
	/**
	 * %016X keeps leading zeros, so the ID is always 16 upper-case hex digits; for example, 31
	 * prints as 000000000000001F, and negative values print as their two's complement.
	 */
	String persistentID = String.format("%016X", ThreadLocalRandom.current().nextLong());
	String name = "";
	boolean master = false;
	boolean visible = true;
	int distinguishedKind = 0;
	String parentPersistentID = "";
	ITLibPlaylistKind kind = ITLibPlaylistKind.regular;
	ArrayList<Track> tracks = new ArrayList<>();

	public Playlist(int side) {
		source = side;
	}

	/**
	 * "" when the playlist may be copied to the other side, else why not.
	 */
	public String canSync() {
		// The checks run in order, so a master playlist of another kind reports only the master
		// reason.
		if (master)
			return "Master playlist";
		if (kind != ITLibPlaylistKind.regular)
			return "Playlist kind " + kind;
		if (distinguishedKind != 0)
			return "Special playlist";
		return "";
	}

	public int getID() {
		return id;
	}

	public String getPersistentID() {
		return persistentID;
	}

	public void setPersistentID(String persistentID) {
		this.persistentID = persistentID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isMaster() {
		return master;
	}

	/**
	 * Same as isMaster, since the master playlist is the one holding all items.
	 */
	public boolean isAllItems() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getDistinguishedKind() {
		return distinguishedKind;
	}

	public void setDistinguishedKind(int distinguishedKind) {
		this.distinguishedKind = distinguishedKind;
	}

	public String getParentPersistentID() {
		return parentPersistentID;
	}

	public void setParentPersistentID(String parentPersistentID) {
		this.parentPersistentID = parentPersistentID;
	}

	public ITLibPlaylistKind getKind() {
		return kind;
	}

	public void setKind(ITLibPlaylistKind kind) {
		this.kind = kind;
	}

	public ArrayList<Track> getTracks() {
		return tracks;
	}

	/**
	 * Keeps the given list itself, so later changes to that list show in the playlist.
	 */
	public void setTracks(ArrayList<Track> tracks) {
		this.tracks = tracks;
	}

	public Track[] getTrackArray() {
		return tracks.toArray(new Track[0]);
	}

	@Override
	public String toString() {
		return name;
	}
}
