package ss.sources;

import java.util.HashSet;

/**
 * Holds at most one open source per side (0 local, 1 remote).
 */
public class SourceManager {

	public static final SourceManager instance = new SourceManager();

	final Source[] sources = new Source[2];
	final HashSet<Source> opening = new HashSet<>();

	public synchronized Source getSource(int side) {
		return sources[side];
	}

	public boolean hasLocal() {
		return getSource(0) != null;
	}

	public boolean hasRemote() {
		return getSource(1) != null;
	}

	public boolean hasBoth() {
		return hasLocal() && hasRemote();
	}

	public synchronized void notifySourceOpening(Source s) {
		opening.add(s);
	}

	public synchronized void sourceOpened(Source s) {
		sources[s.getSourceID()] = s;
		opening.remove(s);
	}

	/**
	 * Empties the source's slot when it holds that very source, and closes it.
	 */
	public void closeSource(Source s) {
		synchronized (this) {
			if (sources[s.getSourceID()] == s)
				sources[s.getSourceID()] = null;
			opening.remove(s);
		}
		s.close();
	}

	public synchronized boolean sourcesOpeningOrClosing() {
		return !opening.isEmpty();
	}
}
