package telbedor.lang.executor;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

/**
 * Static log of the program: one line per message, "time LEVEL [tag] message", followed by the
 * stack trace when a Throwable is given. Warnings go to System.err, the rest to System.out.
 */
public class Executor {
	/** The ExecutorService stack of each thread. */
	private static final ThreadLocal<Deque<ExecutorService>> services = ThreadLocal.withInitial(ArrayDeque::new);
	
	public static void push(ExecutorService executorService) {
		services.get().push(executorService);
	}
	
	public static void pop() {
		services.get().poll();
	}
	
	public static void debug(String tag, String message) {
		log(System.out, "DEBUG", tag, message, null);
	}
	
	public static void info(String tag, String message) {
		log(System.out, "INFO", tag, message, null);
	}
	
	public static void info(String tag, String message, Throwable t) {
		log(System.out, "INFO", tag, message, t);
	}
	
	public static void warn(String tag, String message) {
		log(System.err, "WARN", tag, message, null);
	}
	
	public static void warn(String tag, String message, Throwable t) {
		log(System.err, "WARN", tag, message, t);
	}
	
	private static void log(PrintStream out, String level, String tag, String message, Throwable t) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		synchronized(out) {
			out.println(time + " " + level + " [" + tag + "] " + message);
			if(t != null) {
				t.printStackTrace(out);
			}
		}
	}
}
