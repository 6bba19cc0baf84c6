/*
 * Build facts: not a beta, and built as the server kind.
 */
package ss.supersync;

public class Version {
	public static final boolean isBeta = false;
	public static final String BUILD_KIND = "server";
}
