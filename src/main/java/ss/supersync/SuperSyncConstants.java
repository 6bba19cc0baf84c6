/*
 * A build-wide constant; the dev-only switch is off.
 */
package ss.supersync;

public interface SuperSyncConstants {
	boolean supersync_dev_only = false;
}
