/*
 * Tests world agents that claim WorldTasks in a stage scene, with a world home in a temporary
 * folder shared by all tests. Setup saves a default chat service whose create action builds Echo,
 * and a ChatSession person that uses it. Echo answers a streamed request at once with "答：" plus
 * its last message, or holds the request when that message is "稍等" until answer() is called. The
 * tests cover one agent walking to a task, finishing it and logging it; the chat log surviving a
 * cleared memory; each agent class finishing a task through the person or its own service; and an
 * unrelated request on the shared service leaving a held task alone.
 */
package telbedor.lang.stage.actors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.app.ChatAgent;
import telbedor.lang.ai.chat.AbstractChatService;
import telbedor.lang.ai.chat.ChatFuture;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.stage.AbstractThingActor;
import telbedor.lang.stage.Scene;
import telbedor.lang.stage.Stage;
import telbedor.lang.stage.StageManager;

// The agent's test runs first: the log's throttled write then need not wait 3 s after the other's.
@TestMethodOrder(MethodOrderer.MethodName.class)
public class WorldAgentTest {
	@TempDir
	static Path home;
	
	static final String PERSON = "_local.test.Person";
	/**
	 * Each of these classes has the (String, Thing, Scene, String) constructor that claimedTask
	 * calls reflectively.
	 */
	static final List<Class<?>> AGENTS = List.of(WorldAgent3.class, WorldAgent4.class, WorldAgent5.class,
			WorldAgent6.class, WorldAgent7.class, WorldAgent8.class);
	
	@BeforeAll
	static void initWorld() throws Exception {
		World.getInstance().init(home.toString());
		// The agents' default chat service and a person whose ChatAgent uses it, both answering with Echo.
		Thing config = new Thing();
		// The nested names produce the path .../DefaultChatService/@Default/@DeepSeek-default that
		// the person's chatService points to, and its create action returns an Echo.
		config.parseXML("<thing name=\"DefaultChatService\"><thing name=\"Default\"><thing name=\"DeepSeek-default\">"
				+ "<actions name=\"actions\"><JavaAction name=\"create\" className=\"" + Echo.class.getName() + "\" methodName=\"create\"/></actions>"
				+ "</thing></thing></thing>");
		config.saveAs("_local", "_local.telbedor.config.DefaultChatService");
		Thing person = new Thing("telbedor.lang.ai.app.ChatSession");
		person.set("name", "Person");
		person.set("chatService", "_local.telbedor.config.DefaultChatService/@Default/@DeepSeek-default");
		person.saveAs("_local", PERSON);
	}
	
	/** Answers a streamed request at once with "答：" and its last message; a request whose last message is "稍等" waits for answer(). */
	public static class Echo extends AbstractChatService {
		/**
		 * volatile because the held request is set on whichever thread streams it and read by the
		 * test thread.
		 */
		volatile ChatRequest held;
		
		public Echo(Thing thing, ActionContext actionContext) {
			super(thing, actionContext);
		}
		
		public static Echo create(ActionContext actionContext) {
			return new Echo((Thing) actionContext.getObject("self"), actionContext);
		}
		
		@Override
		public ChatFuture requestStream(ChatRequest request) {
			request.setFinished(false);
			String text = request.getMessages().get(request.getMessages().size() - 1).getContent();
			if("稍等".equals(text)) {
				held = request;
			} else {
				answer(request, "答：" + text);
			}
			// No future is returned; results reach listeners only through the fire calls.
			return null;
		}
		
		void answer(ChatRequest request, String reply) {
			// Listeners see the stream result before the finish event, and the reply is already
			// among the request's messages when finish fires.
			ChatMessage message = ChatMessage.newAssistantMessage(reply);
			fireStreamResult(request, new ChatResponse(request, message));
			request.addMessage(message);
			fireStreamFinished(request);
		}
		
		@Override
		public ChatResponse request(ChatRequest request) {
			// Only streaming is used here; the blocking and async forms do nothing.
			return null;
		}
		
		@Override
		public void requestAsync(ChatRequest request) {
		}
		
		@Override
		public boolean isNeedParseThinkContent() {
			return false;
		}
	}
	
	/** A scene with one task at the agent's home, and an agent of the class that claims it there; returns the task. */
	static WorldTask claimedTask(Class<?> cls, String content, String personPath) throws Exception {
		Thing sceneThing = new Thing();
		sceneThing.parseXML("<Scene name=\"s\"><WorldTask name=\"t\" descriptors=\"telbedor.lang.stage.actors.WorldTask\" content=\"" + content + "\"/></Scene>");
		// The scene has no stage; it holds task t, and the agent named a is built for it with the
		// given person path or null.
		Scene scene = new Scene(sceneThing, null);
		Thing self = new Thing();
		self.parseXML("<thing name=\"a\"/>");
		AbstractThingActor agent = (AbstractThingActor) cls.getConstructor(String.class, Thing.class, Scene.class, String.class)
				.newInstance("a", self, scene, personPath);
		WorldTask task = (WorldTask) scene.getActorList().get(0);
		// Up to 10 frames of 20 ms run by hand until the task is no longer available. The returned
		// task may still be in progress.
		for(int i = 0; i < 10 && task.isAvailable(); i++) {
			agent.realDoAction(20);
		}
		return task;
	}
	
	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		// Polls every 20 ms for up to millis, then asserts the condition.
		long end = System.currentTimeMillis() + millis;
		while(!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
	
	@Test
	public void agentWalksClaimsCompletesTaskAndLogsIt() throws Exception {
		Thing thing = new Thing();
		// The task sits at (3, 0). The agent has the LLM off, 50 ms of simulated thinking, move
		// speed 20 and a two-frame state hold, on a 20 ms stage.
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
			// With useLLM false the result takes the fixed form 已处理：「content」.
			assertEquals("已处理：「浇花」", task.getResult());
			// After holding "done" it walks back home (0,0) and idles again.
			waitFor(() -> "idle".equals(agent.getAgentState()) && agent.getPosX() == 0, 3000);
			// completedCount in the state map is one after this single task.
			assertEquals(1, agent.getStateMap().get("completedCount"));
			// The agents' frames write the log to disk (at most once per 3 s).
			Path file = home.resolve("work/chatlog.json");
			// The log is written at most once per 3 s, so the wait here is 4 s.
			waitFor(() -> read(file).contains("amin"), 4000);
		} finally {
			// Disposed in finally so that a failed wait does not leave the stage running.
			stage.dispose();
		}
		// Entries of other agents are filtered out; amin has exactly a task entry followed by a
		// say entry.
		List<Map<String, Object>> log = WorldChatLog.recent(World.getInstance(), 10);
		assertEquals(List.of("task amin 浇花", "say amin 已处理：「浇花」"), log.stream().filter(e -> "amin".equals(e.get("agent")))
				.map(e -> e.get("kind") + " " + e.get("agent") + " " + e.get("text")).toList());
	}
	
	static String read(Path file) {
		// A missing or unreadable file counts as empty, so waitFor keeps polling.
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
		// After clearing again, the log can only come from the file. Earlier tests may have added
		// entries, so only the last two are checked.
		List<Map<String, Object>> log = WorldChatLog.recent(world, 400);
		assertEquals("first", log.get(log.size() - 2).get("text"));
		assertEquals("second", log.get(log.size() - 1).get("text"));
		// push returns the id stored with the entry.
		assertEquals(id, ((Number) log.get(log.size() - 1).get("id")).longValue());
		assertTrue(read(home.resolve("work/chatlog.json")).contains("second"));
	}
	
	@Test
	public void personAndServiceAgentsFinishTheirTasks() throws Exception {
		// Through the person's idle ChatAgent, or through the agent's own service when it has no person.
		for(Class<?> cls : AGENTS) {
			// A null person path makes the agent use its own service.
			for(String personPath : new String[] {PERSON, null}) {
				WorldTask task = claimedTask(cls, "浇花", personPath);
				// Up to 150 waits of 20 ms, about 3 s, ending early on a result or an error.
				for(int i = 0; i < 150 && !task.isDone() && task.getError() == null; i++) {
					Thread.sleep(20);
				}
				// Since Echo repeats the last message, the expected replies show what is sent: the
				// bare task content through the person, and content prefixed with 任务： through the
				// agent's own service.
				assertEquals(personPath == null ? "答：任务：浇花" : "答：浇花", task.getResult(), cls.getSimpleName() + " " + personPath + " " + task.getError());
			}
		}
	}
	
	@Test
	public void unrelatedRequestOnTheSharedServiceLeavesTheTaskAlone() throws Exception {
		// The person's ChatAgent returns the Echo built from the saved config, the same instance
		// the agents reach through the person.
		Echo service = (Echo) ChatAgent.getChatAgent(World.getInstance().getThing(PERSON)).getChatService();
		for(Class<?> cls : AGENTS) {
			// "稍等" makes Echo hold the agent's request, so the task stays claimed with no result.
			WorldTask task = claimedTask(cls, "稍等", PERSON);
			String what = cls.getSimpleName();
			assertEquals("a", task.getClaimedBy(), what);
			ChatRequest other = new ChatRequest(new ArrayList<ChatMessage>());
			other.addMessage(ChatMessage.newUserMessage("你好"));
			// Echo answers this separate request at once on the same service, and that answer must
			// not be taken as the task's result.
			service.requestStream(other);
			assertNull(task.getResult(), what);
			// Answering the held request finishes the task with that reply.
			service.answer(service.held, "答：稍等");
			assertEquals("答：稍等", task.getResult(), what + " " + task.getError());
		}
	}
}
