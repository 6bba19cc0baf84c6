/*
 * Static shortcuts that send messages and errors to one shared log named "DebugLog".
 */
package ss.util.log;

public class DebugLog {

	static final Log log = Log.getLog("DebugLog");

	public static void report(Throwable th) {
		log.report(th, "error");
	}

	public static void report(String s) {
		log.info(s);
	}

	public static void println(String s) {
		log.info(s);
	}
}
