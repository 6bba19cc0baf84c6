/*
 * Outcomes of comparing the running version with the server's.
 */
package ss.net.update;

public enum UpgradeState {
	using_current, using_newer, using_older, connect_error, unknown, version_error
}
