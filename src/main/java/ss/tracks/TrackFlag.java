/*
 * Per-track states kept in a track's flag set rather than in its metadata.
 */
package ss.tracks;

public enum TrackFlag {
	kCopyError, kCopySkipped, kMarkForRemoval, kOnCloud, kNotFound, kURLTrack, kHasVideo
}
