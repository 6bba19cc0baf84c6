/*
 * Shared instance that wraps a site's URL, user name and password as a NetworkSite.
 */
package ss.sites;

public class SiteManager {

	public static SiteManager instance = new SiteManager();

	public NetworkSite toNetworkSite(Site s) {
		return new NetworkSite(s);
	}
}
