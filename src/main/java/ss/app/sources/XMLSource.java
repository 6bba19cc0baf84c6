package ss.app.sources;

import java.io.File;

import org.json.JSONObject;

import ss.itunes.ITunesJSONReader;
import ss.itunes.ITunesXMLReader;
import ss.progress.IProgress;
import ss.progress.NullProgressTask;
import ss.sources.Source;
import ss.sources.SourceKind;

/**
 * A library read from an iTunes-style XML file, and written back to it on save.
 */
public class XMLSource extends Source {

	File xmlFile;
	long importedModified = 0;

	public XMLSource(int side) {
		super(side);
	}

	@Override
	public SourceKind getKind() {
		return SourceKind.kKindXML;
	}

	public void setITunesXMLFile(File f) {
		xmlFile = f;
	}

	public File getITunesXMLFile() {
		return xmlFile;
	}

	public void setITunesXMLPath(String path) {
		xmlFile = new File(path);
	}

	public boolean hasITunesXML() {
		return true;
	}

	public boolean getXMLExists() {
		return xmlFile != null && xmlFile.exists();
	}

	protected String activeXMLPath() {
		return xmlFile == null ? "" : xmlFile.getPath();
	}

	/**
	 * True when the XML file changed since the last import.
	 */
	protected boolean checkXMLChanged() {
		return getXMLExists() && xmlFile.lastModified() != importedModified;
	}

	/**
	 * Reads the XML file, and takes its library when setLibrary; returns its track count.
	 */
	public int importITunesXML(boolean setLibrary, IProgress progress) throws Exception {
		progress.setTask("Reading XML", activeXMLPath());
		long modified = xmlFile.lastModified();
		ITunesJSONReader r = new ITunesJSONReader(ITunesXMLReader.readLibraryJSON(xmlFile), getSourceID());
		if (setLibrary) {
			setLibrary(r);
			importedModified = modified;
		}
		return r.getTracks().size();
	}

	public void doInitialXMLImport() throws Exception {
		importITunesXML(true, progress != null ? progress : new NullProgressTask());
	}

	@Override
	public String quickValidate() {
		if (hasITunesXML() && !getXMLExists())
			return "XML library not found: " + activeXMLPath();
		return "";
	}

	@Override
	protected void readIndex(JSONObject j) {
		if (j.has("xmlPath"))
			setITunesXMLPath(j.getString("xmlPath"));
	}

	@Override
	protected JSONObject toJSON() {
		return super.toJSON().put("xmlPath", activeXMLPath());
	}

	/**
	 * Saves the index and, unless read-only or iTunes's own, the XML file.
	 */
	@Override
	public void save() throws Exception {
		super.save();
		if (!isReadOnly() && !isITunesSource() && xmlFile != null) {
			new XMLLibraryWriter().export(this, xmlFile);
			importedModified = xmlFile.lastModified();
		}
	}
}
