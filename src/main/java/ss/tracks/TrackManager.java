/*
 * Track helpers that span the open sources. It gathers the tracks of the sources a filter selects,
 * and adds an uploaded track to the open source on its side after that source's ok2Add check. It
 * also lists which metadata elements differ between two tracks.
 */
package ss.tracks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import ss.sources.Source;

/**
 * The tracks of the open sources.
 */
public class TrackManager {

	public static TrackManager instance = new TrackManager();

	public ArrayList<Track> getTracks(int filter) {
		ArrayList<Track> out = new ArrayList<>();
		for (Source s : Source.getSources(filter))
			out.addAll(s.getTracks());
		return out;
	}

	/**
	 * Adds the track to the open source of its side: "" or why not.
	 */
	public String takeNewUpload(Track t) {
		Source s = Source.getSource(t.side);
		if (s == null)
			return Source.sourceName(t.side) + " library not open";
		String err = s.ok2Add(t);
		// The track joins only when ok2Add returns "", and nothing is saved here.
		if (err.isEmpty())
			s.addTrack(t);
		return err;
	}

	public ArrayList<TrackElement> getMetaDifferences(Track a, Track b, Collection<TrackElement> only) {
		ArrayList<TrackElement> out = new ArrayList<>();
		// A null collection compares every element. Flags compare as present or absent, because
		// getMetaObjectIf returns TRUE or null.
		for (TrackElement e : only != null ? only : List.of(TrackElement.values()))
			if (!Objects.equals(a.getMetaObjectIf(e), b.getMetaObjectIf(e)))
				out.add(e);
		return out;
	}
}
