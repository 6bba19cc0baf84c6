package ss.progress;

/**
 * A sink for calls that need a progress task: prints nothing and runs nothing.
 */
public class NullProgressTask extends ProgressTask {

	public NullProgressTask() {
		super("");
	}

	@Override
	public void runTask() {
	}

	@Override
	public void println(String s) {
	}
}
