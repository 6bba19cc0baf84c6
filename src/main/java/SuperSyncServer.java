/*
 * Prints a startup banner to standard error, then hands all control to the headless server entry
 * point.
 */
import ss.headless.Headless;

public class SuperSyncServer {

	public static void main(String[] args) {
		System.err.println("Starting SuperSync Server 7.0.5 (build 20191029)");
		Headless.main(args);
	}




	
}
