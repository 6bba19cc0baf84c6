package ss.filters;

/**
 * Which tracks the track list shows: all, or one side's.
 */
public class TrackFilterManager {

	public static final int kFilterAll = 0;
	public static final int kFilterRemote = 2;

	public static TrackFilterManager instance = new TrackFilterManager();

	public int selected = kFilterAll;

	public void resetRadiosToDefault() {
		selected = kFilterAll;
	}
}
