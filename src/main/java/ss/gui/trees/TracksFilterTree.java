/*
 * Sets the track filter directly, as a click on it would.
 */
package ss.gui.trees;

import ss.filters.TrackFilterManager;

public class TracksFilterTree {

	public static void simulateClick(int filter) {
		TrackFilterManager.instance.selected = filter;
	}
}
