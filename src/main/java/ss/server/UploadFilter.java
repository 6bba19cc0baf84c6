package ss.server;

/**
 * One direction's transfer filter.
 */
public class UploadFilter {

	public boolean skipVideo = false;
	/** The largest track in bytes; 0 takes any size. */
	public long maxSize = 0;
}
