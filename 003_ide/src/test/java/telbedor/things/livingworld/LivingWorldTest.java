/*
 * Drives the living world end to end: before all tests a local AI service starts on a free port,
 * the world is inited in a temporary home and Setup.create copies the seeds and starts the
 * DemoWorld stage. The tests run in a fixed order, since the second one rewrites the _local things
 * and the stage that the first one watches, while the third builds a stage of its own. Page calls
 * go through the WorldApi thing's httpDo with name, value pairs, and progress of the running stage
 * is polled with waitFor.
 */
package telbedor.things.livingworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import com.fasterxml.jackson.databind.ObjectMapper;

import aiservice.AiService;
import telbedor.lang.stage.Stage;
import telbedor.lang.stage.StageManager;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LivingWorldTest {
	/**
	 * Static, so one temporary home is shared by all tests in the class.
	 */
	@TempDir
	static Path home;
	
	@BeforeAll
	static void createWorld() throws Exception {
		// Port 0 lets the service bind any free port; the returned port is set before create, so
		// the copied chat service config points at it.
		System.setProperty("telbedor.aiPort", String.valueOf(AiService.start(0)));
		World.getInstance().init(home.toString());
		World.getInstance().getThing("telbedor.things.livingworld.Setup").doAction("create", new ActionContext());
	}
	
	@AfterAll
	static void stopWorld() {
		// Disposing the stage stops it so it does not run on after the class.
		StageManager.getStage(World.getInstance().getThing(Setup.WORLD)).dispose();
		System.clearProperty("telbedor.aiPort");
	}
	
	/** A WorldApi command, as the page sends it: the parsed JSON. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> api(String... params) throws Exception {
		// Parameters are passed in name, value order, e.g. api("cmd", "answer", "id", id, "value",
		// "\"饺子\"").
		Object json = World.getInstance().getThing("_local.world.WorldApi").doAction("httpDo", new ActionContext(), (Object[]) params);
		return new ObjectMapper().readValue((String) json, Map.class);
	}
	
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(String cmd, String key) throws Exception {
		return (List<Map<String, Object>>) api("cmd", cmd).get(key);
	}
	
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms for up to 60 seconds; the final assert evaluates the condition once
		// more, so a timeout fails the test.
		long end = System.currentTimeMillis() + 60000;
		while(!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
	
	/**
	 * Wraps a checked exception of the check in a RuntimeException, so the check fits a
	 * BooleanSupplier.
	 */
	static boolean check(Check check) {
		try {
			return check.test();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	interface Check {
		boolean test() throws Exception;
	}
	
	@Test
	@Order(1)
	public void agentsDoTheSeedTasksThroughTheModelAndAskThePage() throws Exception {
		// Create already ran in createWorld, so the stage is running before the first request.
		assertEquals("ok", api("cmd", "setupStatus").get("status"));
		// The dinner task's askUser tool puts a question on the page.
		waitFor(() -> check(() -> !list("ui", "requests").isEmpty()));
		Map<String, Object> request = list("ui", "requests").get(0);
		assertEquals("今晚想吃什么？", request.get("message"));
		// The value is sent as quoted JSON text because WorldApi parses it.
		assertEquals(true, api("cmd", "answer", "id", (String) request.get("id"), "value", "\"饺子\"").get("ok"));
		// An answered request leaves the pending list.
		assertTrue(list("ui", "requests").isEmpty());
		
		waitFor(() -> check(() -> list("state", "tasks").stream().allMatch(t -> Boolean.TRUE.equals(t.get("done")))));
		Map<String, Map<String, Object>> tasks = new java.util.HashMap<>();
		for(Map<String, Object> t : list("state", "tasks")) {
			tasks.put((String) t.get("id"), t);
		}
		assertEquals("You said: 任务：给广场的欢迎牌写一句欢迎新居民的话", tasks.get("slogan").get("result"));
		assertEquals("askUser returned: 主人回答：饺子", tasks.get("dinner").get("result"));
		assertEquals("已处理：「数一数广场上有几盏路灯」", tasks.get("lamps").get("result"));
		List<Map<String, Object>> agents = list("state", "agents");
		// Three seed tasks, each done once, so the agents' completedCount values add up to 3.
		assertEquals(3, agents.stream().mapToInt(a -> (Integer) a.get("completedCount")).sum());
		// The task board is a world object whose onTick counts the tasks.
		waitFor(() -> check(() -> "待认领 0 · 进行中 0 · 已完成 3 · 失败 0".equals(list("state", "objects").get(0).get("result"))));
		assertTrue(list("chat", "chat").stream().anyMatch(e -> "say".equals(e.get("kind")) && "askUser returned: 主人回答：饺子".equals(e.get("text"))));
	}
	
	@Test
	@Order(2)
	public void seedSyncCopiesChangedSeedsAndKeepsOwnThings() throws Exception {
		World world = World.getInstance();
		Thing sync = world.getThing("telbedor.things.livingworld.SeedSync");
		// The first sync after create finds every seed unchanged.
		assertEquals("种子无变化", sync.doAction("run", new ActionContext()));
		Stage before = StageManager.getStage(world.getThing(Setup.WORLD));
		// A world copied from an older seed is copied again and its stage made anew; a thing not made
		// from the seed is kept.
		Thing demo = world.getThing(Setup.WORLD);
		// A stored seedHash that differs from the seed's fingerprint makes the next sync copy this
		// thing again.
		demo.set("seedHash", "older");
		demo.save();
		Thing view = world.getThing("_local.world.WorldView");
		// Without seedHash the WorldView counts as not made from the seed, so its changed label
		// survives the sync.
		view.getAttributes().remove("seedHash");
		view.set("label", "my page");
		view.save();
		assertEquals("已同步：[world.DemoWorld]", sync.doAction("run", new ActionContext()));
		Stage after = StageManager.getStage(world.getThing(Setup.WORLD));
		// The stage held the older world thing, so startWorld disposed it and made a new one.
		assertNotSame(before, after);
		assertTrue(after.isRunning() && !before.isRunning());
		assertEquals("my page", world.getThing("_local.world.WorldView").getString("label"));
		// The chat service config follows the port setting.
		String port = System.getProperty("telbedor.aiPort");
		// A new port changes the URL in the copy and so its fingerprint; restoring the port syncs
		// the config back once more.
		System.setProperty("telbedor.aiPort", "1");
		assertEquals("已同步：[telbedor.config.DefaultChatService]", sync.doAction("run", new ActionContext()));
		System.setProperty("telbedor.aiPort", port);
		assertEquals("已同步：[telbedor.config.DefaultChatService]", sync.doAction("run", new ActionContext()));
	}
	
	@Test
	@Order(3)
	public void agentWithAPersonDoesTheTaskThroughThePersonsChatAgent() throws Exception {
		Thing person = new Thing();
		person.parseXML("<ChatSession name=\"Person\" descriptors=\"telbedor.lang.ai.app.ChatSession\"/>");
		// Saved under _local so the agent's personPath finds this chat session.
		person.saveAs("_local", "_local.test.Person");
		Thing thing = new Thing();
		thing.parseXML("<Stage name=\"P\" descriptors=\"telbedor.lang.stage.Stage\" interval=\"20\">"
				+ "<Scene name=\"office\" descriptors=\"telbedor.lang.stage.Scene\">"
				+ "<WorldTask name=\"weather\" descriptors=\"telbedor.lang.stage.actors.WorldTask\" content=\"记下今天的天气\" posX=\"1\"/>"
				+ "<WorldAgent8 name=\"clerk\" descriptors=\"telbedor.lang.stage.actors.WorldAgent8\" personPath=\"_local.test.Person\" moveSpeed=\"20\"/>"
				+ "</Scene></Stage>");
		Stage stage = StageManager.getStage(thing);
		// The task is the first actor of the scene, as declared in the XML.
		telbedor.lang.stage.actors.WorldTask task = (telbedor.lang.stage.actors.WorldTask) stage.getSceneByName("office").getActorList().get(0);
		stage.start();
		try {
			waitFor(() -> task.isDone() || task.getError() != null);
			// The task's error is the assertion message, so a failed task shows why.
			assertEquals("You said: 记下今天的天气", task.getResult(), task.getError());
		} finally {
			// Disposed in finally so the stage does not outlive a failing assert.
			stage.dispose();
		}
	}
}
