package ss.itunes;

/**
 * A library that can be read, handing what it reads to its listener.
 */
public interface ITunesLibraryReadable {

	String getMusicLibrary();

	void readLibrary(boolean justGetLibrary) throws Exception;

	String getLibraryPersistentID();

	ITunesLibraryReaderListener getListener();
}
