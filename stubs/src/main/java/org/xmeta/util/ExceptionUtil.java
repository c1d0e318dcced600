// Stand-in for the engine, written from the project's callers: only the members they call.
package org.xmeta.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
	/** The stack trace as text. */
	public static String toString(Throwable t) {
		if (t == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
