/*
 * Holds the version server's answer: an error text that is empty by default, desktop and Linux
 * version numbers, and a download URL.
 */
package ss.net.update;

/**
 * The version-check server's answer.
 */
public class VersionResponse {

	String error = "";
	Integer desktopIntVers;
	Integer linuxIntVers;
	String downloadURL;

	public String getError() {
		return error;
	}

	public Integer getDesktopIntVers() {
		return desktopIntVers;
	}

	public Integer getLinuxIntVers() {
		return linuxIntVers;
	}

	public String getDownloadURL() {
		return downloadURL;
	}
}
