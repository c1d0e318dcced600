/*
 * Runs TestMapArrayAttributes.main with System.out sent to a UTF-8 buffer, puts the original
 * stream back, and checks that the captured text has a Map line and an Array line, each ending in
 * a number.
 */
package telbedor.app.orgweb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class TestMapArrayAttributesTest {
	/** Runs from the module folder, as surefire does; finds the Server thing and prints both timings. */
	@Test
	void printsBothTimings() {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush is on, so every println reaches the buffer before it is read.
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			TestMapArrayAttributes.main(new String[0]);
		}finally {
			// Restoring in finally keeps later output on the console even when main throws.
			System.setOut(out);
		}
		String text = bytes.toString(StandardCharsets.UTF_8);
		// (?m) lets ^ and $ match at each line, so the line may appear anywhere in the output. The
		// captured text is the failure message.
		assertTrue(Pattern.compile("(?m)^Map 读取10000000, 耗时：\\d+$").matcher(text).find(), text);
		assertTrue(Pattern.compile("(?m)^Array 读取10000000, 耗时：\\d+$").matcher(text).find(), text);
	}
}
