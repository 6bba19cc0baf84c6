package ss.progress;

/**
 * What a long job reports its steps to, and how it learns that it was canceled.
 */
public interface IProgress {

	void setTask(String task, String detail) throws InterruptedException;

	void setDone();

	boolean getCanceled();
}
