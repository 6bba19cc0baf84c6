/*
 * Checks a remote server for the latest release on a background daemon thread and reports the
 * result. runUpdateManagerThread starts at most one task at a time through the static running
 * flag, which run clears in its finally block. run sends this build's version to the server, reads
 * the Gson-parsed VersionResponse, compares the server's headless or desktop version number with
 * the build's, and maps the outcome to an UpgradeState. alert then picks a title and message and
 * uses the two flags to decide whether to print them.
 */
package ss.net.update;

import com.google.gson.Gson;

import ss.app.license.LicenseManager;
import ss.net.ConnectionMgr;
import ss.platform.Platform;
import ss.supersync.Version;
import ss.util.log.DebugLog;

public class UpdateManagerTask extends Thread {

    protected static volatile boolean running = false;

    /**
     * Synchronized so two callers cannot both pass the running check; returns false when a check
     * is already in progress.
     */
    public static synchronized boolean runUpdateManagerThread(boolean showError, boolean showIfNoNewVersion) {
        if (running) {
            return false;
        }
        running = true;
        UpdateManagerTask u = new UpdateManagerTask(showError, showIfNoNewVersion);
        u.start();
        return true;
    }
    // PROPERTIES

    private VersionResponse response;
    private Exception error;
    private UpgradeState state;
    final boolean showError;
    final boolean showAll;

    protected String title = "";
    protected String message = "";

    protected UpdateManagerTask(boolean showError, boolean showAll) {
        this.showError = showError;
        this.showAll = showAll;
        this.setName("Update Manager Thread");
        setDaemon(true);
    }

    public void queryServerForLatest() throws Exception {
        // Example query: "version=20200204&beta=1&reg=<value>&kind=<kind>". The beta and reg parts
        // are added only when they apply.
        String args = "version=" + 20200204;
        if (Version.isBeta) {
            args += "&beta=1";
        }
        // The REG feature from the license manager is added only when it is non-empty.
        String r = LicenseManager.getInstance().getFeature("REG");
        if (r != null && r.length() > 0) {
            args += "&reg=" + r;
        }
        args += "&kind=" + Version.BUILD_KIND;
        response = getLatestVersion(args);
    }

    VersionResponse getLatestVersion(String args) throws Exception {
        // Must run off the main thread because the page fetch blocks; the ss.updateURL system
        // property overrides the default address.
        Platform.assertNotMainThread();

        String url = System.getProperty("ss.updateURL", "https://updates-host.example/updates/versioncheck.php");
        if (args != null && args.length() > 0) {
            url += "?" + args;
        }
        String json = new String(ConnectionMgr.instance.getPage(url));

        Gson gson = new Gson();
        return gson.fromJson(json, VersionResponse.class);

    }

    @Override
    public void run() {

        running = true;
        try {
            error = null;
            queryServerForLatest();
            // A non-empty error field in the response means version_error, whatever version
            // numbers came back.
            if (response.getError().length() > 0) {
                state = UpgradeState.version_error;
            } else {
                state = parseResponse(Platform.isHeadless() ? response.getLinuxIntVers() : response.getDesktopIntVers());
            }
            alert();

        } catch (Exception e) {
            DebugLog.report(e);
            state = UpgradeState.connect_error;
            error = e;
            alert();

        } finally {
            running = false;
        }

    }

    protected void alert() {
        // show starts as showAll: using_newer keeps that default, using_older is always shown, and
        // the error states follow showError.
        boolean show = this.showAll;
        switch (state) {
            case using_current:
                title = "Running Latest Version";
                message = "You are using the latest version of SuperSync";
                show = showAll;
                break;
            case connect_error:
                title = "Unable to connect...";
                message = "Unable to connect to updates-host.example to determine version. "
                        + "This may be a firewall issue, network problem, or our upgrade check server may be down. "
                        + "\n\nYou can try checking manually at updates-host.example\n\n";

                if (error != null) {
                    message += "Error returned: " + error.getMessage();
                }
                show = showError;
                break;
            case using_newer:
                title = "Developer in da house...";
                message = "You are using a pre-release version!\n\n";
                break;
            case using_older:
                show = true;
                title = "New version available";
                message = "A new version of SuperSync is available.\n\n";
                break;
            case unknown:
                show = showError;
                title = "Unable to determine version";
                message = "Unable to determine if a new version is available. You can try checking manually at updates-host.example\n\n";
                break;
            case version_error:
                show = showError;

                title = "Version Error";
                message = "This version is no longer supported.\n\nError message: " + response.getError();
                break;
            default:
                assert false;

        }

        if (show) {
            showMessage(state, title, message, response);
        }
    }

    /**
     * Prints to standard error; the download URL is printed only when a newer release exists.
     */
    public void showMessage(UpgradeState state, String title, String message, VersionResponse r) {
        System.err.println(title);
        System.err.println(message);
        if (state == UpgradeState.using_older)
        {
            System.err.println("If yes, browse to "+response.getDownloadURL());
        }
    }


    /**
     * Compares the server's number with the build's version 20200204: a server value of 20200301
     * gives using_older, 20200101 gives using_newer, and null or 0 gives unknown.
     */
    UpgradeState parseResponse(Integer vers) {
        if (vers != null) {
            if (vers == 0) {
                return UpgradeState.unknown;
            }
            if (20200204 == vers) {
                return UpgradeState.using_current;
            }
            if (20200204 > vers) {
                return UpgradeState.using_newer;
            }
            if (20200204 < vers) {
                return UpgradeState.using_older;
            }
        }
        return UpgradeState.unknown;
    }
}
