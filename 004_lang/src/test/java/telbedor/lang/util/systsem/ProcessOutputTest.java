package telbedor.lang.util.systsem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class ProcessOutputTest {

	@Test
	public void processOutputComesBackWithoutTerminalCodes() throws Exception {
		IProcessBuilder pb = new JavaProcessBuilderFactory().create()
			.command("printf", "\\033]0;title\\007\\033[1;31mred\\033[0m \\033[2K\\033[?25lok\\033[3A\\n")
			.redirectErrorStream(true);
		Process process = pb.start();
		String raw = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor());
		assertTrue(TerminalOutputCleaner.containsAnsiCodes(raw));
		assertEquals("red ok", TerminalOutputCleaner.quickClean(raw));
	}

	@Test
	public void eachKindOfCodeIsRemoved() {
		String e = "\u001b";
		assertFalse(TerminalOutputCleaner.containsAnsiCodes("plain text"));
		assertEquals("a\tb\nc", TerminalOutputCleaner.quickClean(e + "[H" + e + "[2J" + "a\tb\nc" + e + "7" + e + "[s"));
		assertEquals("see link", TerminalOutputCleaner.quickClean("see " + e + "]8;;http://x" + e + "\\link" + e + "]8;;" + e + "\\"));
		assertEquals("bx", TerminalOutputCleaner.quickClean("b\u0007x\u0001"));
		assertEquals("b\u0007x", new TerminalOutputCleaner().removeBell(false).clean("b\u0007x"));
		assertEquals("x", TerminalOutputCleaner.stripColorsOnly(e + "[38;5;196mx" + e + "[0m"));
		assertEquals("xy", TerminalOutputCleaner.aggressiveClean(e + "[5ix" + e + "My"));
		// tput rmir and tput vpa 4
		assertEquals("ab", TerminalOutputCleaner.quickClean(e + "[4la" + e + "[5db"));
	}

	@Test
	public void carriageReturnOverwritesTheLine() {
		assertEquals("100%\ndone", TerminalOutputCleaner.quickClean("10%\r50%\r100%\r\nab\rdone"));
		assertEquals("do", TerminalOutputCleaner.quickClean("ab\rdone\b\b"));
	}
}
