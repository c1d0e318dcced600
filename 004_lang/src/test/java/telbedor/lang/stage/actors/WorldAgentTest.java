package telbedor.lang.stage.actors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.stage.Scene;
import telbedor.lang.stage.Stage;
import telbedor.lang.stage.StageManager;

// The agent's test runs first: the log's throttled write then need not wait 3 s after the other's.
@TestMethodOrder(MethodOrderer.MethodName.class)
public class WorldAgentTest {
	@TempDir
	static Path home;
	
	@BeforeAll
	static void initWorld() {
		World.getInstance().init(home.toString());
	}
	
	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while(!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
	
	@Test
	public void agentWalksClaimsCompletesTaskAndLogsIt() throws Exception {
		Thing thing = new Thing();
		thing.parseXML("<Stage name=\"W\" descriptors=\"telbedor.lang.stage.Stage\" interval=\"20\">"
				+ "<Scene name=\"square\" descriptors=\"telbedor.lang.stage.Scene\">"
				+ "<WorldTask name=\"water\" descriptors=\"telbedor.lang.stage.actors.WorldTask\" content=\"浇花\" posX=\"3\" posZ=\"0\"/>"
				+ "<WorldAgent8 name=\"amin\" descriptors=\"telbedor.lang.stage.actors.WorldAgent8\" useLLM=\"false\" simulatedThinkMillis=\"50\" moveSpeed=\"20\" stateHoldFrames=\"2\"/>"
				+ "</Scene></Stage>");
		Stage stage = StageManager.getStage(thing);
		Scene scene = stage.getSceneByName("square");
		WorldTask task = (WorldTask) scene.getActorList().get(0);
		WorldAgent8 agent = (WorldAgent8) scene.getActorList().get(1);
		stage.start();
		try {
			waitFor(task::isDone, 5000);
			assertEquals("amin", task.getClaimedBy());
			assertEquals("已处理：「浇花」", task.getResult());
			// After holding "done" it walks back home (0,0) and idles again.
			waitFor(() -> "idle".equals(agent.getAgentState()) && agent.getPosX() == 0, 3000);
			assertEquals(1, agent.getStateMap().get("completedCount"));
			// The agents' frames write the log to disk (at most once per 3 s).
			Path file = home.resolve("work/chatlog.json");
			waitFor(() -> read(file).contains("amin"), 4000);
		} finally {
			stage.dispose();
		}
		List<Map<String, Object>> log = WorldChatLog.recent(World.getInstance(), 10);
		assertEquals(List.of("task amin 浇花", "say amin 已处理：「浇花」"), log.stream().filter(e -> "amin".equals(e.get("agent")))
				.map(e -> e.get("kind") + " " + e.get("agent") + " " + e.get("text")).toList());
	}
	
	static String read(Path file) {
		try {
			return Files.readString(file);
		} catch(Exception e) {
			return "";
		}
	}
	
	@Test
	public void chatLogPushKeepsTheHistoryOnDisk() throws Exception {
		World world = World.getInstance();
		WorldChatLog.push(world, "say", "a", "first");
		WorldChatLog.flush(world);
		// A restart: the log is gone from memory, and the first push comes before any read.
		world.setData(WorldChatLog.KEY, null);
		long id = WorldChatLog.push(world, "say", "b", "second");
		WorldChatLog.flush(world);
		world.setData(WorldChatLog.KEY, null);
		List<Map<String, Object>> log = WorldChatLog.recent(world, 400);
		assertEquals("first", log.get(log.size() - 2).get("text"));
		assertEquals("second", log.get(log.size() - 1).get("text"));
		assertEquals(id, ((Number) log.get(log.size() - 1).get("id")).longValue());
		assertTrue(read(home.resolve("work/chatlog.json")).contains("second"));
	}
}
