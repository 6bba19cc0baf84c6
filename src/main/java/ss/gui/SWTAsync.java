package ss.gui;

import org.eclipse.swt.widgets.Display;

import ss.platform.Platform;

/**
 * A piece of work for SWT's UI thread; headless, it runs at once on the calling thread.
 */
public abstract class SWTAsync implements Runnable {

	final String name;

	public SWTAsync(String name) {
		this.name = name;
	}

	public abstract void task();

	@Override
	public void run() {
		task();
	}

	public static void run(SWTAsync a) {
		if (Platform.isHeadless())
			a.task();
		else
			Display.getDefault().asyncExec(a);
	}

	public static void block(SWTAsync a) {
		if (Platform.isHeadless())
			a.task();
		else
			Display.getDefault().syncExec(a);
	}

	public static void assertNot() {
		assert (Display.getCurrent() == null);
	}
}
