package ss.util;

/**
 * Made at the start of a run; prints the run's elapsed time when the JVM exits.
 */
public class EventTimer {

	public EventTimer() {
		long start = System.currentTimeMillis();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("Elapsed: " + (System.currentTimeMillis() - start) + " ms")));
	}
}
