/*
 * Base for long jobs that report progress by printing. Each setTask prints one line and then
 * checks for cancellation, so every reported step is also a point where the job can stop.
 * userCanceled sets a volatile flag, and the next setTask or needUpdate turns it into an
 * InterruptedException. setDone and setError record the outcome for whoever polls isDone and
 * getError.
 */
package ss.progress;

/**
 * A job run by ProgressDialog. The server has no window, so its steps are printed.
 */
public abstract class ProgressTask implements IProgress {

	final String title;
	volatile boolean canceled = false;
	volatile boolean done = false;
	boolean cancelable = false;
	Throwable error;

	public ProgressTask(String title) {
		this.title = title;
	}

	public abstract void runTask() throws Exception;

	@Override
	public void setTask(String task, String detail) throws InterruptedException {
		// detail must not be null. An empty detail leaves no trailing space, so title "Scan" and
		// task "Importing" print "Scan: Importing".
		println(title + ": " + task + (detail.isEmpty() ? "" : " " + detail));
		needUpdate();
	}

	/**
	 * Throws once the task was canceled.
	 */
	public void needUpdate() throws InterruptedException {
		if (canceled)
			throw new InterruptedException(title + " canceled");
	}

	public void println(String s) {
		System.out.println(s);
	}

	public void setCancelable(boolean b) {
		cancelable = b;
	}

	public void userCanceled() {
		canceled = true;
	}

	@Override
	public boolean getCanceled() {
		return canceled;
	}

	@Override
	public void setDone() {
		done = true;
	}

	public boolean isDone() {
		return done;
	}

	public void setError(Throwable th) {
		error = th;
	}

	public Throwable getError() {
		return error;
	}
}
