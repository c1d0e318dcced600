/*
 * Runs stages built from XML under both thread and executor-service modes. Each stage has a 20 ms
 * frame interval and one scene holding a failing actor, a counting actor, and a counting actor
 * with a 200 ms interval. Java actions record calls in a shared map keyed by thing path: actor
 * frames, actor onException calls and the stage's onStopped all land there, so the count under the
 * stage path itself is its stop events. The tests drive start, pause, resume, stop and restart,
 * then compare counts taken across sleeps.
 */
package telbedor.lang.stage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

public class StageTest {
	@TempDir
	static Path home;
	
	static final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
	
	@BeforeAll
	static void initWorld() {
		World.getInstance().init(home.toString());
	}
	
	/** doAction of the test actors: counts the frames each actor runs. */
	public static Object count(ActionContext actionContext) {
		// The same method serves doAction, onException and onStopped, so the path key tells which
		// thing was called.
		Thing self = (Thing) actionContext.getObject("self");
		counts.computeIfAbsent(self.getMetadata().getPath(), k -> new AtomicInteger()).incrementAndGet();
		return null;
	}
	
	/** doAction of a failing actor. */
	public static Object fail(ActionContext actionContext) {
		throw new IllegalStateException("actor fails");
	}
	
	/**
	 * Gives zero for a path that was never counted.
	 */
	static int count(String path) {
		AtomicInteger c = counts.get(path);
		return c == null ? 0 : c.get();
	}
	
	static Thing stageThing(String name, String attributes) throws Exception {
		Thing thing = new Thing();
		// The attributes string is spliced into the Stage element, for example executeMethod or
		// autoStart, and the stage is saved as _local.test.<name>.
		thing.parseXML("<Stage name=\"" + name + "\" descriptors=\"telbedor.lang.stage.Stage\" interval=\"20\" " + attributes + ">"
				+ "<actions name=\"actions\"><JavaAction name=\"onStopped\" className=\"telbedor.lang.stage.StageTest\" methodName=\"count\"/></actions>"
				+ "<Scene name=\"main\" descriptors=\"telbedor.lang.stage.Scene\">"
				+ actor("broken", "fail", "") + actor("each", "count", "") + actor("slow", "count", "interval=\"200\"")
				+ "</Scene></Stage>");
		thing.saveAs("_local", "_local.test." + name);
		// The stage is read back through the world, so tests work on the stored thing.
		return World.getInstance().getThing("_local.test." + name);
	}
	
	/** A ThingActor whose doAction runs the method; its exceptions are counted by its onException. */
	static String actor(String name, String method, String attributes) {
		return "<ThingActor name=\"" + name + "\" descriptors=\"telbedor.lang.stage.ThingActor\" " + attributes + ">"
				+ "<actions name=\"actions\"><JavaAction name=\"doAction\" className=\"telbedor.lang.stage.StageTest\" methodName=\"" + method + "\"/>"
				+ "<JavaAction name=\"onException\" className=\"telbedor.lang.stage.StageTest\" methodName=\"count\"/></actions>"
				+ "</ThingActor>";
	}
	
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 5 s, then asserts the condition, so a timeout fails the
		// test.
		long end = System.currentTimeMillis() + 5000;
		while(!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
	
	@ParameterizedTest
	@ValueSource(strings = {"thread", "executorService"})
	public void stageRunsPausesResumesAndStops(String mode) throws Exception {
		Thing thing = stageThing("S_" + mode, "executeMethod=\"" + mode + "\"");
		// Actor paths are the stage path followed by /@main/@actorName.
		String each = thing.getMetadata().getPath() + "/@main/@each";
		String slow = thing.getMetadata().getPath() + "/@main/@slow";
		Stage stage = (Stage) thing.doAction("start", new ActionContext());
		assertTrue(stage.isRunning());
		// The failing actor's exceptions go to its onException and do not stop the others.
		waitFor(() -> count(each) >= 10);
		// broken's count can only come from its onException, since fail itself counts nothing.
		assertTrue(count(thing.getMetadata().getPath() + "/@main/@broken") > 0);
		// An actor with interval 200 runs at most once per 200 ms of a 20 ms frame loop.
		assertTrue(count(slow) <= count(each) / 5 + 1, count(slow) + " of " + count(each));
		
		thing.doAction("pause", new ActionContext());
		assertTrue(stage.isPaused());
		// The first sleep lets a frame already under way finish before the baseline is taken; the
		// second shows that no frames run while paused.
		Thread.sleep(40);
		int paused = count(each);
		Thread.sleep(100);
		assertEquals(paused, count(each));
		
		thing.doAction("resume", new ActionContext());
		waitFor(() -> count(each) > paused + 3);
		
		thing.doAction("stop", new ActionContext());
		assertTrue(stage.isStopped());
		// The same two sleeps show that no frames run after stop.
		Thread.sleep(40);
		int stopped = count(each);
		Thread.sleep(100);
		assertEquals(stopped, count(each));
		// onStopped comes once.
		assertEquals(1, count(thing.getMetadata().getPath()));
	}
	
	@ParameterizedTest
	@ValueSource(strings = {"thread", "executorService"})
	public void restartedStageStartsItsClockAfreshStopsAfterItsFramesAndStaysStopped(String mode) throws Exception {
		Thing thing = stageThing("R_" + mode, "executeMethod=\"" + mode + "\"");
		Stage stage = StageManager.getStage(thing);
		stage.start();
		// lastFrameTime above zero shows that at least one frame ran.
		waitFor(() -> stage.lastFrameTime > 0);
		stage.stop();
		// 300 ms pass while stopped. The restart's first frame has delta 0, so currentTimeMillis
		// must stay at the value saved here instead of jumping by the pause.
		Thread.sleep(300);
		long clock = stage.currentTimeMillis;
		// The first frame after a new start has delta 0, and start(1) stops after that frame.
		stage.start(1);
		waitFor(stage::isStopped);
		assertEquals(clock, stage.currentTimeMillis);
		// A stopped stage whose execute method is changed stays stopped.
		thing.set("executeMethod", "thread".equals(mode) ? "executorService" : "thread");
		thing.save();
		stage.checkUpdate(true);
		assertTrue(stage.isStopped());
		stage.dispose();
	}
	
	@Test
	public void autoStartStartsRegisteredAutoStartStages() throws Exception {
		// Both stages carry the same th_registThing value, and only the one with autoStart true is
		// running after StageManager.autoStart.
		Thing auto = stageThing("Auto", "autoStart=\"true\" th_registThing=\"child|telbedor.lang.stage.Stages\"");
		Thing manual = stageThing("Manual", "th_registThing=\"child|telbedor.lang.stage.Stages\"");
		StageManager.autoStart(new ActionContext());
		assertTrue(StageManager.getStage(auto).isRunning());
		assertFalse(StageManager.getStage(manual).isRunning());
		StageManager.getStage(auto).dispose();
	}
}
