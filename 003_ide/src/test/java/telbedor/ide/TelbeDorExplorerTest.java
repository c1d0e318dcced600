/*
 * Tests the explorer's start-up, thing discovery and run against the thing telbedor.ide.TestRun,
 * whose run action is the static method below.
 */
package telbedor.ide;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

public class TelbeDorExplorerTest {
	/** The run action of telbedor.ide.TestRun. */
	public static Object run(ActionContext actionContext) {
		// Self is the TestRun thing; a fail attribute, set later by the test, turns the result
		// into an exception.
		Thing self = actionContext.get("self");
		if(self.get("fail") != null) {
			throw new IllegalStateException("failed on purpose");
		}
		return self.getString("greeting") + " " + 42;
	}
	
	@Test
	void runsTheChosenThing(@TempDir Path home) {
		System.setProperty("telbedor.home", home.toString());
		try {
			TelbeDorExplorer.initEngine();
		}finally {
			// Cleared in finally so the temporary home does not leak into other tests, even when
			// initEngine throws.
			System.clearProperty("telbedor.home");
		}
		assertTrue(home.resolve("databases").toFile().isDirectory());
		assertTrue(TelbeDorExplorer.getThingPaths().contains("telbedor.ide.TestRun"));
		assertEquals("hello 42", TelbeDorExplorer.run("telbedor.ide.TestRun"));
		assertEquals("Thing not found: no.such.Thing", TelbeDorExplorer.run("no.such.Thing"));
		// Setting fail on the loaded thing makes run catch the exception and return its text
		// instead of throwing.
		World.getInstance().getThing("telbedor.ide.TestRun").put("fail", "true");
		assertTrue(TelbeDorExplorer.run("telbedor.ide.TestRun").contains("failed on purpose"));
	}
}
