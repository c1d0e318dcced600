/*
 * Runs a scene agent as a per-frame state machine. Each frame it first samples proximity through
 * the scene thing, then by agentState it moves toward a task, returns home, shows thinking
 * progress, holds a finished result, or picks a new task. A task is claimed on arrival, and the
 * work goes through a ChatAgent found at personPath, or else through the inherited start path,
 * whose execute either sleeps to simulate or streams a request to a lazily created ChatService.
 * ChatListener callbacks are matched to currentRequest by identity and end in onFinishedSuccess or
 * onFinishedError, which update the task and the displayed state.
 */
package telbedor.lang.stage.actors;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.app.ChatAgent;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ToolCall;
import telbedor.lang.stage.Actor;
import telbedor.lang.stage.Scene;

/**
 * 场景中的 Agent：认领 WorldTask，移动到任务位置，通过 LLM（或模拟）完成任务后返回自己的位置。
 * 另外按固定间隔调用场景事物的 onProximity 做感知，返回值显示在 bubble 上。
 */
public class WorldAgent6 extends AbstractThingTaskActor<String, String> implements ChatListener {
	/**
	 * Values of agentState. The usual cycle is idle, moving, thinking, done or blocked, returning,
	 * idle; moving drops straight back to idle when the claim is lost on arrival.
	 */
	public static final String ST_IDLE = "idle";
	public static final String ST_THINKING = "thinking";
	public static final String ST_DONE = "done";
	public static final String ST_BLOCKED = "blocked";
	public static final String ST_MOVING = "moving";
	public static final String ST_RETURNING = "returning";

	/**
	 * Volatile because chat callbacks on other threads change it while the frame loop reads it.
	 */
	private volatile String agentState = ST_IDLE;
	private volatile String intent;
	private volatile String bubble = "";
	private volatile String lastResult;
	private volatile String lastError;
	private volatile String claimedTaskName;
	/**
	 * Frames counted since the claim; reset in claimAndStart and shown in the thinking bubble.
	 */
	private volatile int thinkFrames;
	private volatile long thinkStartTime;
	/**
	 * Frames left during which done or blocked stays on screen; reloaded from stateHold on each
	 * finish.
	 */
	private volatile int stateHoldFrames = 0;

	/**
	 * Sleep length in ms for the simulated path; a positive simulatedThinkMillis attribute
	 * replaces it.
	 */
	private long simulatedThinkMillis = 3000;

	private boolean useLLM = true;
	private ChatService chatService;
	/**
	 * Identity of the request whose callbacks are accepted; finishing sets it to null so any late
	 * callback is dropped.
	 */
	private volatile ChatRequest currentRequest;
	/**
	 * Collects streamed pieces and also serves as the lock for every access to itself.
	 */
	private final StringBuilder streamBuffer = new StringBuilder();

	private float posX, posY, posZ;
	private int completedCount = 0;
	/**
	 * Home point, taken from the starting position and from setPosition; moveTo leaves it
	 * unchanged.
	 */
	private float homeX, homeZ;
	private volatile float targetX, targetZ;
	private float moveSpeed = 3.0f;
	/**
	 * Name of the task being approached; the task is looked up again on arrival because another
	 * agent may have taken it meanwhile.
	 */
	private volatile String headingToTask;
	/**
	 * "nearest" picks the closest available task; any other value picks the first available one in
	 * actor order.
	 */
	private String claimStrategy = "sequence";
	/**
	 * Task name mapped to the time of the last lost claim, read by isCoolingDown.
	 */
	private final Map<String, Long> failedTasks = new ConcurrentHashMap<>();
	private long claimCooldownMillis = 3000;
	private String personPath;
	private volatile ChatAgent currentChatAgent;

	// —— 感知参数 ——
	private long sensorIntervalMillis = 400;       // 两次感知之间的最小间隔（毫秒）
	/**
	 * Starts at 0 so the first call always runs the sensor.
	 */
	private long lastSensorTime = 0;

	/**
	 * 感知回调。按 sensorIntervalMillis 限频，调用场景事物的 onProximity，
	 * 返回的非空字符串写进 bubble。
	 */
	protected void runSensor() {
		long now = System.currentTimeMillis();
		// With the default 400 ms and a last run at 1000, a call at 1300 returns early and one at
		// 1400 runs.
		if (now - lastSensorTime < sensorIntervalMillis) { return; }
		lastSensorTime = now;
		Scene sc = getScene();
		if (sc != null && sc.getThing() != null) {
			try {
				ActionContext ac = new ActionContext();
				// Arguments go as name and value pairs. A 75-character reply becomes its first 60
				// characters plus an ellipsis; null or empty leaves bubble as it was, and any
				// throwable is kept in lastError, not rethrown.
				Object r = sc.getThing().doAction("onProximity", ac, new Object[] {"agentBody", this, "agentName", getName(), "x", posX, "z", posZ});
				// onProximity 若返回了字符串（bubble 或错误提示），更新一下
				if (r != null) { String msg = String.valueOf(r); if (msg.length() > 0) { bubble = msg.length() > 60 ? msg.substring(0, 60) + "…" : msg; } }
			} catch (Throwable ex) { lastError = "感知异常：" + ex.getClass().getSimpleName() + ": " + ex.getMessage(); }
			return;
		}
	}

	public WorldAgent6(Thing self, Scene scene) {
		this(null, self, scene, null);
	}
	public WorldAgent6(String instanceName, Thing self, Scene scene) {
		this(instanceName, self, scene, null);
	}

	/**
	 * Attributes that are missing, zero or empty keep the field defaults.
	 */
	public WorldAgent6(String instanceName, Thing self, Scene scene, String personPath) {
		super(scene, self);
		this.personPath = personPath;
		if (instanceName != null && instanceName.length() > 0) {
			this.name = instanceName;
		}
		selfControlStatus = true;
		posX = self.getFloat("posX", 0.0f);
		posY = self.getFloat("posY", 0.0f);
		posZ = self.getFloat("posZ", 0.0f);
		int sim = self.getInt("simulatedThinkMillis", 0);
		if (sim > 0) {
			simulatedThinkMillis = sim;
		}
		String m = self.getString("useLLM");
		if (m != null && m.length() > 0) {
			// Only a case-insensitive "false" turns the LLM off; any other non-empty value turns
			// it on.
			useLLM = !"false".equalsIgnoreCase(m);
		}
		int hold = self.getInt("stateHoldFrames", 0);
		if (hold > 0) {
			stateHold = hold;
		}
		// The starting point becomes home, so returning leads back here.
		homeX = posX; homeZ = posZ;
		float sp = self.getFloat("moveSpeed", 0.0f);
		if (sp > 0) { moveSpeed = sp; }
		String cs = self.getString("claimStrategy");
		if (cs != null && cs.length() > 0) { claimStrategy = cs; }
		int cd = self.getInt("claimCooldownMillis", 0);
		if (cd > 0) { claimCooldownMillis = cd; }
	}

	/**
	 * Non-positive speeds are ignored.
	 */
	public void setMoveSpeed(float v) { if (v > 0) moveSpeed = v; }
	public void setClaimStrategy(String s) { if (s != null && s.length() > 0) claimStrategy = s; }
	public String getClaimStrategy() { return claimStrategy; }

	/**
	 * Default hold of 20 frames. Field initializers run before the constructor body, so the
	 * attribute value set there is not overwritten.
	 */
	private int stateHold = 20;

	/**
	 * The sensor runs before the dispatch, so proximity updates may overwrite the bubble on any
	 * frame. Only the idle state reaches task selection.
	 */
	@Override
	public Object realDoAction(float delta) {
		// 感知：每帧都尝试一次，内部自己做频率控制
		runSensor();

		if (ST_MOVING.equals(agentState)) { return doMoving(delta); }
		if (ST_RETURNING.equals(agentState)) { return doReturning(delta); }
		if (ST_THINKING.equals(agentState)) {
			thinkFrames++;
			// Wall-clock time since the claim, independent of frame rate.
			long elapsed = System.currentTimeMillis() - thinkStartTime;
			String partial = getBubble();
			// Streamed text already in the bubble is kept. The frame and time counter shows only
			// while the bubble is empty, the claim text or still a thinking message, for example
			// "2.5s" after 2500 ms.
			if (partial != null && !partial.isEmpty() && !partial.startsWith("思考中") && !partial.startsWith("认领：")) { this.bubble = partial; }
			else { this.bubble = "思考中… 第 " + thinkFrames + " 帧 / 已 " + (elapsed / 1000.0) + "s"; }
			return null;
		}
		if (ST_DONE.equals(agentState) || ST_BLOCKED.equals(agentState)) {
			// With a hold of 20, the result stays for 20 frames and the agent leaves this state on
			// the 21st.
			if (stateHoldFrames > 0) { stateHoldFrames--; return null; }
			intent = null;
			// Farther than 0.3 from home means walking back; otherwise it becomes idle in place.
			if (moveSpeed > 0 && (dist(posX, posZ, homeX, homeZ) > 0.3f)) {
				targetX = homeX; targetZ = homeZ; agentState = ST_RETURNING; bubble = "返回自己的位置";
			} else { agentState = ST_IDLE; bubble = ""; }
			return null;
		}
		WorldTask task = pickTaskForClaim();
		if (task != null) {
			if (moveSpeed <= 0) { claimAndStart(task); }
			else { headingToTask = task.getName(); targetX = task.getPosX(); targetZ = task.getPosZ();
				intent = task.getContent(); bubble = "前往：" + intent; agentState = ST_MOVING; }
			return null;
		}
		// Replaces an empty bubble, or any idle bubble with no intent, with the waiting text.
		if (bubble == null || bubble.isEmpty() || (ST_IDLE.equals(agentState) && intent == null)) { bubble = "（空闲，等待任务）"; }
		return null;
	}

	private Object doMoving(float delta) {
		// delta is in milliseconds; speed 3 and delta 16 give a step of 0.048 units.
		float step = moveSpeed * delta / 1000.0f;
		float dx = targetX - posX, dz = targetZ - posZ;
		float d = (float) Math.sqrt(dx * dx + dz * dz);
		// Arrival when the next step would overshoot or when within 0.35.
		if (d <= step || d < 0.35f) {
			WorldTask t = findTask(headingToTask);
			headingToTask = null;
			// A successful claim snaps the agent onto the task point.
			if (t != null && claimAndStart(t)) { posX = targetX; posZ = targetZ; return null; }
			// 没抢到：晚了一步，该轮换下一个
			float backDist = 1.4f;
			float hx = homeX - targetX, hz = homeZ - targetZ;
			float hd = (float) Math.sqrt(hx * hx + hz * hz);
			if (hd > 0.01f) { posX = targetX + hx / hd * backDist; posZ = targetZ + hz / hd * backDist; }
			else { posX = targetX + backDist; posZ = targetZ; }
			// Records the loss so pickTaskForClaim skips this task for claimCooldownMillis.
			if (t != null) { failedTasks.put(t.getName(), System.currentTimeMillis()); }
			agentState = ST_IDLE; intent = null; bubble = "晚了一步，换一张";
			return null;
		}
		posX += dx / d * step; posZ += dz / d * step;
		bubble = "跑向任务… 剩余 " + String.format("%.1f", d);
		return null;
	}

	private Object doReturning(float delta) {
		float step = moveSpeed * delta / 1000.0f;
		float dx = homeX - posX, dz = homeZ - posZ;
		float d = (float) Math.sqrt(dx * dx + dz * dz);
		// Snaps onto home when close and goes idle with an empty bubble.
		if (d <= step || d < 0.2f) { posX = homeX; posZ = homeZ; agentState = ST_IDLE; bubble = ""; return null; }
		posX += dx / d * step; posZ += dz / d * step;
		return null;
	}

	private boolean claimAndStart(WorldTask t) {
		// A failed claim changes nothing here; doMoving handles the fallback.
		if (!t.claim(name)) { return false; }
		failedTasks.remove(t.getName());
		claimedTaskName = t.getName(); intent = t.getContent();
		// Thinking is entered before the chat starts, so a finish callback that arrives at once
		// still passes the thinking check.
		bubble = "认领：" + intent; thinkFrames = 0; thinkStartTime = System.currentTimeMillis();
		agentState = ST_THINKING;
		startByChatAgent(t.getContent());
		return true;
	}

	private void startByChatAgent(final String taskContent) {
		// Clears text left from an earlier task before any new piece can be appended.
		synchronized (streamBuffer) { streamBuffer.setLength(0); }
		try {
			Thing personThing = (personPath == null) ? null : World.getInstance().getThing(personPath);
			// Without a person thing the work goes through the inherited start.
			if (personThing == null) { start(taskContent); return; }
			ChatAgent agent = ChatAgent.getChatAgent(personThing);
			if (agent == null || agent.getChatService() == null) { onFinishedError("拿不到 ChatAgent 或 ChatService"); return; }
			// A ChatAgent still chatting is reported as blocked instead of being given a second
			// request.
			if (agent.isChatting()) { onFinishedError("它上一个任务还没做完"); return; }
			currentChatAgent = agent;
			// The ChatAgent's request is this agent's own; callbacks of other requests on the
			// shared service are ignored.
			currentRequest = agent.getChatRequest();
			agent.getChatService().addChatListener(this);
			agent.request(taskContent);
		} catch (Throwable e) { onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage()); }
	}

	private WorldTask pickTaskForClaim() {
		long now = System.currentTimeMillis();
		// Pruning only runs past 8 entries and drops entries older than four cooldowns, 12000 ms
		// by default.
		if (failedTasks.size() > 8) { failedTasks.entrySet().removeIf(en -> now - en.getValue().longValue() > claimCooldownMillis * 4); }
		if ("nearest".equals(claimStrategy)) {
			WorldTask best = null; float bestD = Float.MAX_VALUE;
			for (WorldTask t : allTasks()) {
				if (!t.isAvailable() || isCoolingDown(t.getName(), now)) { continue; }
				float d = dist(posX, posZ, t.getPosX(), t.getPosZ());
				if (d < bestD) { bestD = d; best = t; }
			}
			return best;
		}
		for (WorldTask t : allTasks()) { if (!t.isAvailable() || isCoolingDown(t.getName(), now)) { continue; } return t; }
		return null;
	}

	private boolean isCoolingDown(String taskName, long now) {
		if (taskName == null) { return false; }
		// With a 3000 ms cooldown and a failure at 1000, time 3500 is cooling down and 4000 is
		// not.
		Long t = failedTasks.get(taskName); return t != null && now - t.longValue() < claimCooldownMillis;
	}

	private static float dist(float x1, float z1, float x2, float z2) { float dx = x1 - x2, dz = z1 - z2; return (float) Math.sqrt(dx * dx + dz * dz); }

	@Override
	protected String execute() throws Throwable { return useLLM ? executeByLLM() : executeSimulated(); }

	private String executeSimulated() throws Throwable {
		// Finishes synchronously after the sleep; an interruption ends in the blocked state and is
		// rethrown.
		try { Thread.sleep(simulatedThinkMillis); String r = "已处理：「" + getParams() + "」"; onFinishedSuccess(r); return r; }
		catch (Throwable e) { onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage()); throw e; }
	}

	/**
	 * Returns null right after starting the stream; the result arrives later through the listener
	 * callbacks.
	 */
	private String executeByLLM() throws Throwable {
		try {
			ChatService svc = getOrCreateChatService();
			// A recorded creation error is preferred over the generic message.
			if (svc == null) { String msg = lastError != null && lastError.startsWith("创建 ChatService 失败") ? lastError : "没有可用的 ChatService"; onFinishedError(msg); return null; }
			ChatRequest req = new ChatRequest(new ArrayList<ChatMessage>());
			req.addMessage(ChatMessage.newSystemMessage("你正在一个虚拟世界里工作。请简洁地完成交给你的任务，直接给出结果，不要客套。"));
			req.addMessage(ChatMessage.newUserMessage(makePrompt(getParams()))); req.setChatService(svc);
			synchronized (streamBuffer) { streamBuffer.setLength(0); }
			// currentRequest is set before requestStream so callbacks for this request are
			// accepted.
			currentRequest = req; svc.requestStream(req); return null;
		} catch (Throwable e) { onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage()); throw e; }
	}

	private String makePrompt(String task) { return "任务：" + task; }

	/**
	 * Builds the service once under the lock and registers this agent as its listener. If creation
	 * fails, the field stays null with the error in lastError, so a later call tries again.
	 */
	private ChatService getOrCreateChatService() {
		if (chatService != null) { return chatService; }
		synchronized (this) {
			if (chatService != null) { return chatService; }
			try {
				ActionContext ac = (getScene() != null ? getScene().getActionContext() : new ActionContext());
				Thing def = World.getInstance().getThing("_local.telbedor.config.DefaultChatService/@Default/@DeepSeek-default");
				if (def != null) {
					Object o = def.doAction("create", ac);
					if (o instanceof ChatService) { chatService = (ChatService) o; chatService.addChatListener(this); }
				}
			} catch (Throwable e) { lastError = "创建 ChatService 失败: " + e.getMessage(); }
			return chatService;
		}
	}

	/**
	 * Completes the claimed task, if it can still be found, and holds done for stateHold frames.
	 * The bubble shows at most 40 result characters, and status becomes 2.
	 */
	private void onFinishedSuccess(String result) { this.result = result; this.lastResult = result;
		completedCount++; WorldTask t = findTask(claimedTaskName); if (t != null) { t.complete(result); }
		agentState = ST_DONE; stateHoldFrames = stateHold;
		bubble = "完成：" + (result == null ? "" : (result.length() > 40 ? result.substring(0, 40) + "…" : result));
		intent = null; claimedTaskName = null; currentRequest = null; status = 2; }

	/**
	 * Fails the claimed task and holds blocked, setting status to 3. intent stays until the hold
	 * ends in realDoAction.
	 */
	private void onFinishedError(String msg) { this.lastError = msg;
		WorldTask t = findTask(claimedTaskName); if (t != null) { t.fail(msg); }
		agentState = ST_BLOCKED; stateHoldFrames = stateHold; bubble = "失败：" + msg; claimedTaskName = null;
		currentRequest = null; status = 3; }

	@Override
	public String getName() { return name; }

	@Override
	public void onResult(ChatService cs, ChatRequest req, ChatResponse resp) {
		// Callbacks for any request other than currentRequest are ignored.
		if (req != currentRequest) { return; }
		String content = null; try { content = (resp == null ? null : resp.getContent()); } catch (Throwable e) {}
		// A null or unreadable response finishes with a placeholder.
		if (content == null) { content = "（无输出）"; } onFinishedSuccess(content); }

	@Override
	public void onStreamResult(ChatService cs, ChatRequest req, ChatResponse resp, boolean finished) {
		if (req != currentRequest) { return; }
		try { String piece = (resp == null ? null : resp.getContent()); if (piece == null) { return; }
			synchronized (streamBuffer) { streamBuffer.append(piece); String all = streamBuffer.toString();
				// Shows only the latest 60 characters; a 100-character buffer shows an ellipsis
				// plus characters 40 to 99, with newlines as spaces.
				String tail = all.length() > 60 ? ("…" + all.substring(all.length() - 60)) : all;
				bubble = "生成中：" + tail.replace('\n', ' '); } } catch (Throwable e) {} }

	@Override
	public void onStreamRequestFinished(ChatService cs, ChatRequest req) {
		// This ignores finishes that arrive after the agent has left thinking, or that belong to
		// another request. That prevents a second completion.
		if (!ST_THINKING.equals(agentState) || req != currentRequest) { return; }
		// The newest non-empty assistant message of the ChatAgent's request is preferred. On the
		// direct LLM path there is no ChatAgent, so the streamed buffer is used.
		String full = null; ChatAgent agent = currentChatAgent;
		if (agent != null && agent.getChatRequest() != null && agent.getChatRequest().getMessages() != null) {
			List<ChatMessage> msgs = agent.getChatRequest().getMessages();
			for (int i = msgs.size() - 1; i >= 0; i--) { ChatMessage m = msgs.get(i);
				if ("assistant".equals(m.getRole()) && m.getContent() != null && m.getContent().length() > 0) { full = m.getContent(); break; } } }
		if (full == null) { synchronized (streamBuffer) { full = streamBuffer.toString(); } }
		// An empty result becomes a placeholder, and the ChatAgent is released after completion.
		if (full.length() == 0) { full = "（无输出）"; } onFinishedSuccess(full); currentChatAgent = null; }

	@Override
	public void onException(ChatService cs, ChatRequest req, Exception e) {
		if (req != currentRequest) { return; }
		onFinishedError(e == null ? "未知异常" : (e.getClass().getSimpleName() + ": " + e.getMessage())); }

	@Override
	public void onError(ChatService cs, ChatRequest req, ChatResponseError err) {
		if (req != currentRequest) { return; }
		String msg = "服务端错误"; try { if (err != null && err.getMessage() != null) { msg += ": " + err.getMessage(); } } catch (Throwable e) {}
		onFinishedError(msg); }

	@Override
	public boolean onToolCalls(ChatService cs, ChatRequest req, ChatResponse resp) { return true; }

	@Override
	public void onToolCallExecuted(ChatService cs, ChatRequest req, ChatResponse resp, ToolCall toolCall, ChatMessage msg) {
		// Shows the called function's name, or a generic label when it is missing.
		try { String nm = (toolCall == null || toolCall.getFunction() == null) ? "工具" : String.valueOf(toolCall.getFunction().getName());
			bubble = "调用工具：" + nm; } catch (Throwable e) {} }

	/**
	 * Merges the public actor list with the scene's private defaultActorList through reflection,
	 * skipping actors already present. If reflection fails, only the public list is used.
	 */
	private List<Actor> allActors() {
		List<Actor> list = new ArrayList<Actor>();
		Scene s = getScene(); if (s == null) { return list; }
		list.addAll(s.getActorList());
		try {
			Field f = Scene.class.getDeclaredField("defaultActorList"); f.setAccessible(true);
			Object v = f.get(s);
			if (v instanceof List) {
				for (Object o : (List<?>) v) { if (o instanceof Actor && !list.contains(o)) { list.add((Actor) o); } }
			}
		} catch (Throwable e) {}
		return list;
	}

	private List<WorldTask> allTasks() {
		List<WorldTask> list = new ArrayList<WorldTask>();
		// Keeps only WorldTask actors, in the merged order that the sequence strategy relies on.
		for (Actor a : allActors()) { if (a instanceof WorldTask) { list.add((WorldTask) a); } }
		return list;
	}

	private WorldTask findAvailableTask() {
		for (WorldTask t : allTasks()) { if (t.isAvailable()) { return t; } }
		return null;
	}

	private WorldTask findTask(String taskName) {
		if (taskName == null) { return null; }
		// Returns the first task with that name; a null name finds nothing.
		for (WorldTask t : allTasks()) { if (taskName.equals(t.getName())) { return t; } }
		return null;
	}

	public String getAgentState() { return agentState; }
	public int getThinkFrames() { return thinkFrames; }
	public String getIntent() { return intent; }
	public String getBubble() { return bubble; }
	public String getLastResult() { return lastResult; }
	public String getLastError() { return lastError; }
	public int getCompletedCount() { return completedCount; }
	public float getPosX() { return posX; }
	public float getPosY() { return posY; }
	public float getPosZ() { return posZ; }
	/**
	 * Moves the agent and also resets home, unlike moveTo.
	 */
	public void setPosition(float x, float y, float z) { posX = x; posY = y; posZ = z; homeX = x; homeZ = z; }
	public void moveTo(float x, float z) { posX = x; posZ = z; }
	public float getHomeX() { return homeX; }
	public float getHomeZ() { return homeZ; }
	public boolean isUseLLM() { return useLLM; }
	public void setUseLLM(boolean useLLM) { this.useLLM = useLLM; }

	/**
	 * Builds a new map on each call in fixed key order, with the position copied into a new array.
	 */
	public Map<String, Object> getStateMap() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", name); m.put("kind", "agent");
		m.put("pos", new float[] { posX, posY, posZ }); m.put("state", agentState);
		m.put("thinkFrames", thinkFrames); m.put("intent", intent); m.put("bubble", bubble);
		m.put("lastResult", lastResult); m.put("lastError", lastError);
		m.put("completedCount", completedCount); m.put("useLLM", useLLM);
		return m;
	}
}
