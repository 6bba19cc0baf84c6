package ss.app.sources;

import com.megginson.sax.DataWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URI;
import java.util.Date;

import org.xml.sax.SAXException;

import ss.itunes.ITunesUtil;
import ss.itunes.ITunesXMLReader;
import ss.platform.Platform;
import ss.playlists.Playlist;
import ss.sources.Source;
import ss.supersync.Version;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackFlag;
import ss.util.files.FileCompare;

class XMLLibraryWriter {

	protected File export(Source src) throws Exception {
		throw new Exception("Feature disabled");
	}

	/**
	 * Deletes any existing file first, then writes through a FileWriter that is closed in finally.
	 * The returned File is the one passed in.
	 */
	protected File export(Source src, File f) throws Exception {
		if (f.exists())
			f.delete();
		FileWriter fw = new FileWriter(f);
		try {
			export(src, fw);

		} finally {
			if (fw != null)
				fw.close();
		}
		return f;
	}

	/**
	 * Helpers that emit plist key/value pairs. Each value method writes a key element and then a
	 * typed value element.
	 */
	public class ITunesXMLWriter extends DataWriter {

		public ITunesXMLWriter(Writer w) {
			super(w);
		}

		public void key(String s) throws SAXException {
			dataElement("key", s);
		}

		public void key(int s) throws SAXException {
			dataElement("key", "" + s);
		}

		public void string(String name, String data) throws SAXException {
			key(name);
			dataElement("string", data);
		}

		public void integer(String name, int i) throws SAXException {
			key(name);
			dataElement("integer", String.valueOf(i));
		}

		/**
		 * Plist booleans are empty elements named by the value. For example, bool("Master", true)
		 * writes <key>Master</key> then <true/>.
		 */
		public void bool(String name, boolean val) throws SAXException {
			key(name);
			emptyElement(String.valueOf(val));
		}

		public void trackElement(TrackElement te, Object val) throws SAXException {
			Class<?> clz = te.typ;
			String name = te.xmlName();

			switch (te) {
			case kLocation:
				val = "file://localhost/" + val;
				break;
			default:
				break;
			}

			if (clz.equals(Date.class)) {
				key(name);
				try {
					String d = ITunesUtil.dateFormat.format(val);
					dataElement("date", d);
				} catch (Throwable th) {
					th.printStackTrace();
				}

			} else if (clz.equals(Integer.class)) {
				if (val instanceof Integer)
					integer(name, ((Integer) val).intValue());
				else
					integer(name, Integer.parseInt(val.toString()));
			} else if (clz.equals(String.class)) {
				try {
					string(name, val.toString());
				} catch (Throwable th) {
					th.printStackTrace();
				}
			} else if (clz.equals(Boolean.class)) {
				bool(name, ((Boolean) val).booleanValue());

			} else if (clz.equals(Long.class)) {
				key(name);
				dataElement("integer", val.toString());
			} else {
				emptyElement(String.valueOf(val)); // for property key
				dataElement(clz.getName(), "" + val);

			}
		}
	}

	/**
	 * Emits in a fixed order: version and build strings, Music Folder, the Tracks dict, the
	 * Playlists array, then closes the outer dict and the plist.
	 */
	protected void export(Source src, Writer os) throws Exception {
		System.out.println("export " + src + " to xml...");
		long start = System.currentTimeMillis();
		ITunesXMLWriter d = new ITunesXMLWriter(os);

		d.setIndentStep(2);
		d.startDocument();
		d.startElement("!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"");
		d.startElement("plist version=\"1.0\"");

		d.startElement("dict");
		d.integer("Major Version", 1);
		d.integer("Minor Version", 1);

		d.string("Application Version", "0.7.0");
		d.string("SuperSync Build", "20200204");
		d.string("SuperSync Version", "7.0.5");

		d.string("Music Folder", fileURL(src.getMainDirectoryPath()));
		d.string("Library Persistent ID", "");

		d.key("Tracks");
		d.startElement("dict");

		String path;
		
		Track[] tracks = src.getAllTracks();
		for (int i = 0; i < tracks.length; i++) {
			Track t = tracks[i];
			
			 // Tracks flagged for removal get no entry in the Tracks dict.
			 if (t.getFlag(TrackFlag.kMarkForRemoval)) {
				 continue; // skip deleted
			 }
			
			int id = t.getITunesID();
			assert (id != -1);

			// This ID is both the dict key and the value that playlist items use as Track ID.
			d.key(t.getITunesID());
			d.startElement("dict");

			// location
			File test = t.getFile();
			File f = t.getFileExists();

			// A mismatch between the stored file and the existing file is only logged; the
			// existing file wins.
			if (test != null && !test.equals(f)) {
				System.err.println("Test and file not same:" + FileCompare.compareFilePaths(test, f));
			}

			path = null;
			// An existing file gives a URL built from its absolute path. Otherwise the stored path
			// is used, or the track URL when the stored path is empty.
			if (f != null) {
				String abs = f.getAbsolutePath();
				
				path = absolutePathToLocation(abs);

				String path2 = absolutePathToLocation(abs);
				// Beta builds convert the location back through ITunesXMLReader and log any path
				// that does not resolve to an existing file.
				if (Version.isBeta) {
					if (!path.equals(path2))
						System.err.println(path + "!=\n" + path2);

					File test1 = new File(ITunesXMLReader.locationToAbsoluteFilePath(path));
					File test2 = new File(ITunesXMLReader.locationToAbsoluteFilePath(path));
					if (!test1.exists()) {
						System.err.println("test1 not exists:" + FileCompare.compareFilePaths(f, test1));
					}
					if (!test2.exists()) {
						System.err.println("test1 not exists:" + FileCompare.compareFilePaths(f, test2));
					}
				}

			} else {
				path = t.getFilePath();
				if (path.length() == 0)
					path = t.getURL().toString();
			}

			assert (path.length() > 0);
			d.key(TrackElement.kLocation.xmlName());
			d.dataElement("string", path);

			// Location was already written above, so it is skipped here. Other elements are
			// written only when the track holds a non-null value for them.
			for (TrackElement e : TrackElement.values()) {

				if (!e.equals(TrackElement.kLocation)) {

					Object obj = t.getMetaObjectIf(e);
					if (obj != null)
						d.trackElement(e, obj);
				}

			}

			d.endElement("dict");
		}

		d.endElement("dict"); // end tracks dict

		d.key("Playlists");
		d.startElement("array");
		
		// Each playlist dict lists its tracks by ID only. An ID of -1 is logged but still written.
		for (Playlist p : src.getPlaylists()) {
			
			tracks = p.getTrackArray();
			d.startElement("dict");

			d.string("Name", p.getName());
			
			d.bool("Master", p.isMaster());
			
			d.integer("Playlist ID", p.getID());
			
			d.string("Playlist Persistent ID", p.getPersistentID());
			d.bool("All Items", p.isAllItems());
			
			d.key("Playlist Items");
			d.startElement("array");
			
			for (int j = 0; j < tracks.length; j++) {
				Track t = tracks[j];
				int id = t.getITunesID();
				if (id == -1)
					System.err.println("Invalid playlist id writing xml for " + p);

				d.startElement("dict");
				d.integer("Track ID", id);
				d.endElement("dict");
			}
			d.endElement("array"); // end of track items
			d.endElement("dict"); // end of playlist
		}
		d.endElement("array");

		d.endElement("dict");
		d.endElement("plist");
		d.endDocument();
		long end = System.currentTimeMillis();
		// Elapsed milliseconds become seconds; for example, 2500 ms gives 2.5.
		start = end - start;
		float time = start / 1000.0f;

		System.out.println("Done! time: " + time + " seconds");
	}

	public static String absolutePathToLocation(String path) {
		String out = "file://localhost";
		
		// for windows
		if (Platform.isWindows())
			path = path.replace('\\', '/');
		if (!path.startsWith("/"))
			out += "/";
		
		return out + path;
	}
	public static String absoluteFileToLocation(File f) {
		return absolutePathToLocation(f.getAbsolutePath());
	}
	
	private String fileURL(String f) throws Exception {
		URI u = new File(f).toURI();
		String p = u.getPath();

		String v = "file://localhost";
		if (!p.startsWith("/"))
			v += "/";
		v += p;
		return v;
	}

}
