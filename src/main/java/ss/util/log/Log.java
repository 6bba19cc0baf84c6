/*
 * A named log that writes "name: message" lines to stderr.
 */
package ss.util.log;

/**
 * A named log on stderr.
 */
public class Log {

	final String name;

	Log(String name) {
		this.name = name;
	}

	public static Log getLog(String name) {
		// Each call makes a new instance, even for the same name.
		return new Log(name);
	}

	public void info(String s) {
		System.err.println(name + ": " + s);
	}

	public void report(Throwable th, String s) {
		System.err.println(name + ": " + s + ": " + th);
	}
}
