package ss.sites;

/**
 * A site to connect to.
 */
public class NetworkSite extends Site {

	public NetworkSite(Site s) {
		super(s.getURL(), s.getUserName(), s.getPassword());
	}
}
