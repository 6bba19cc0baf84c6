package ss.sites;

/**
 * A remote site: its address and the user and password it takes.
 */
public class Site {

	String url = "";
	String userName = "";
	String password = "";

	public Site() {
	}

	public Site(String url, String userName, String password) {
		this.url = url;
		this.userName = userName;
		this.password = password;
	}

	public String getURL() {
		return url;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		return url;
	}
}
