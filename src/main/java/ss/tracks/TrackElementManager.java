/*
 * Lookups over TrackElement: which elements are stored as track flags, and which element goes by a
 * given library name.
 */
package ss.tracks;

import java.util.ArrayList;

public class TrackElementManager {

	public static TrackElementManager instance = new TrackElementManager();

	/** The elements kept as track flags. */
	public final ArrayList<TrackElement> xmlFlagBooleans = new ArrayList<>();

	TrackElementManager() {
		for (TrackElement e : TrackElement.values())
			if (e.flag != null)
				xmlFlagBooleans.add(e);
	}

	public TrackElement findByXML(String name) {
		// Exact, case-sensitive match, so "Track ID" gives kTrackID and an unknown name gives
		// null.
		for (TrackElement e : TrackElement.values())
			if (e.xmlName().equals(name))
				return e;
		return null;
	}
}
