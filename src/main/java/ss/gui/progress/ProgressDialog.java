package ss.gui.progress;

import org.eclipse.swt.widgets.Shell;

import ss.progress.ProgressTask;

/**
 * Runs a progress task on the calling thread; the server build shows no dialog.
 */
public class ProgressDialog {

	public static void doProgressTask(Shell s, ProgressTask task) throws Exception {
		doProgressTask(s, task, false);
	}

	public static void doProgressTask(Shell s, ProgressTask task, boolean rethrow) throws Exception {
		try {
			task.runTask();
		} catch (Throwable th) {
			System.err.println("Task failed: " + th);
			task.setError(th);
		}
		task.setDone();
		if (rethrow && task.getError() instanceof Exception)
			throw (Exception) task.getError();
	}
}
