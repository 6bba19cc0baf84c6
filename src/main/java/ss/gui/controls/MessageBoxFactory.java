package ss.gui.controls;

import org.eclipse.swt.widgets.Shell;

/**
 * Headless message boxes: each prints its title and message to stderr and gives the default answer.
 */
public class MessageBoxFactory {

	static void print(String title, String msg) {
		System.err.println(title + ": " + msg);
	}

	public static boolean askYesNo(Shell s, String title, String msg, boolean def) {
		print(title, msg);
		return def;
	}

	public static void showGeneral(Shell s, int icon, String title, String msg) {
		print(title, msg);
	}

	public static int showGeneral(Shell s, String title, String msg, String[] buttons, int def, String key) {
		print(title, msg);
		return def;
	}

	public static void showError(Shell s, String msg) {
		print("Error", msg);
	}

	public static void showError(Shell s, String msg, Throwable th) {
		print(msg, String.valueOf(th));
	}
}
