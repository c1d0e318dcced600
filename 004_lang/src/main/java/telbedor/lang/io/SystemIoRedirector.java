package telbedor.lang.io;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Redirects System.out and System.err through UTF-8 print streams over the current ones, so that the
 * program's Chinese text is written whole whatever the platform charset is.
 */
public class SystemIoRedirector {
	private static boolean inited = false;
	
	public static synchronized void init() {
		if(inited) {
			return;
		}
		
		System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8));
		System.setErr(new PrintStream(System.err, true, StandardCharsets.UTF_8));
		inited = true;
	}
}
