/*
 * Callbacks that a library reader makes for library info, for each playlist with its track IDs,
 * and for each track.
 */
package ss.itunes;

import java.util.ArrayList;
import java.util.Map;

/**
 * Takes what a library reader reads.
 */
public interface ITunesLibraryReaderListener {

	void takeLibraryInfo(String key, Object data) throws InterruptedException;

	void takePlaylist(Map<String, Object> map, ArrayList<Integer> trackIDsAsInt) throws InterruptedException;

	void takeTrack(Map<String, Object> map) throws InterruptedException;
}
