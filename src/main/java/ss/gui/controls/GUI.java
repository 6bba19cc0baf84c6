package ss.gui.controls;

import org.eclipse.swt.widgets.Shell;

public class GUI {
	/** The server build has no window. */
	public static Shell shell = null;
}
