/*
 * Media categories a track can carry; a new track starts as Music.
 */
package ss.tracks;

public enum ITunesMediaKind {
	Music, Movie, Podcast, AudioBook, MusicVideo, TVShow, VoiceMemo, ITunesU, URL
}
