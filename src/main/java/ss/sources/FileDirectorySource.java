package ss.sources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

import ss.progress.IProgress;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.util.files.FileUtil;

/**
 * The media files under a main music folder. Its index is the portable index file inside that
 * folder.
 */
public class FileDirectorySource extends Source {

	public static final String PORTABLE_INDEX = "supersync_library.json";

	public FileDirectorySource(int side) {
		super(side);
	}

	@Override
	public SourceKind getKind() {
		return SourceKind.kKindDiskLibrary;
	}

	public void setMainMusicDirectory(String path) {
		mainDirectoryPath = path;
	}

	@Override
	public File getIndexFile() {
		return indexFile != null || mainDirectoryPath.isEmpty() ? super.getIndexFile() : new File(mainDirectoryPath, PORTABLE_INDEX);
	}

	/**
	 * The folders importMusicDirectoryFiles walks.
	 */
	protected List<File> getMusicDirectories() {
		return List.of(new File(mainDirectoryPath));
	}

	/**
	 * Adds a track for each media file under the folders that is not in the library yet.
	 */
	public boolean importMusicDirectoryFiles(IProgress task) throws Exception {
		HashSet<String> known = new HashSet<>();
		for (Track t : tracks)
			known.add(t.getFilePath());
		for (File dir : getMusicDirectories()) {
			task.setTask("Importing", dir.getPath());
			ArrayList<File> files = new ArrayList<>();
			listFiles(dir, files);
			for (File f : files) {
				Track t = new Track(side);
				t.setFile(f);
				if (t.getKind() == null || known.contains(f.getPath()))
					continue;
				String name = f.getName();
				t.setMeta(TrackElement.kName, name.substring(0, name.lastIndexOf('.')));
				t.setMeta(TrackElement.kSize, f.length());
				addTrack(t);
			}
		}
		return true;
	}

	static void listFiles(File dir, ArrayList<File> out) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		Arrays.sort(list);
		for (File f : list) {
			if (f.isDirectory())
				listFiles(f, out);
			else
				out.add(f);
		}
	}

	/**
	 * Loads the portable index when the main folder holds one.
	 */
	public boolean loadPortableIndexFile(IProgress task) throws Exception {
		File f = new File(mainDirectoryPath, PORTABLE_INDEX);
		if (!f.exists())
			return false;
		load(f);
		return true;
	}

	/**
	 * The kind its index file was saved as; throws when the file is unreadable.
	 */
	public SourceKind peekKind() throws Exception {
		return SourceKind.valueOf(new JSONObject(FileUtil.readFileAsString(getIndexFile())).getString("kind"));
	}
}
