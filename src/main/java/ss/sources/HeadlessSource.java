/*
 * A disk library spread over a list of folders. setMediaDirectories stores their absolute paths
 * and makes the first one the main music folder, and import walks all of them. The list is written
 * to the index file under "mediaDirectories" and read back from it on load.
 */
package ss.sources;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's library over several folders; the first is the main folder, where copies land.
 */
public class HeadlessSource extends FileDirectorySource {

	final ArrayList<File> dirs = new ArrayList<>();

	public HeadlessSource(int side) {
		super(side);
	}

	@Override
	public SourceKind getKind() {
		return SourceKind.kHeadless;
	}

	public void setMediaDirectories(Collection<MediaDirectory> list) {
		dirs.clear();
		for (MediaDirectory d : list)
			dirs.add(d.dir.getAbsoluteFile());
		if (!dirs.isEmpty())
			setMainMusicDirectory(dirs.get(0).getPath());
	}

	@Override
	protected List<File> getMusicDirectories() {
		// With no folders set, import walks only the main music folder.
		return dirs.isEmpty() ? super.getMusicDirectories() : dirs;
	}

	@Override
	protected void readIndex(JSONObject j) {
		JSONArray a = j.optJSONArray("mediaDirectories");
		// Entries are appended to the current list, and a missing array leaves the list unchanged.
		for (int i = 0; a != null && i < a.length(); i++)
			dirs.add(new File(a.getString(i)));
	}

	@Override
	protected JSONObject toJSON() {
		return super.toJSON().put("mediaDirectories", new JSONArray(dirs.stream().map(File::getPath).toArray()));
	}
}
