/*
 * Collects into one new list the playlists of each open source that the track filter selects, in
 * the order Source.getSources returns them.
 */
package ss.playlists;

import java.util.ArrayList;

import ss.sources.Source;

/**
 * The playlists of the open sources.
 */
public class PlaylistManager {

	public static PlaylistManager instance = new PlaylistManager();

	public ArrayList<Playlist> getPlaylists(int filter) {
		ArrayList<Playlist> out = new ArrayList<>();
		for (Source s : Source.getSources(filter))
			out.addAll(s.getPlaylists());
		return out;
	}
}
