/*
 * Drives one task-taking agent in a scene, frame by frame. realDoAction receives the frame delta
 * in milliseconds and dispatches on agentState: walk to a task, wait while it runs, hold the done
 * or blocked state, then walk home. Tasks are WorldTask actors gathered from the scene on every
 * lookup, chosen in list order or by nearest X/Z distance, skipping names that recently failed to
 * claim. After a claim, execute() either sleeps and returns a fixed result or sends a streaming
 * chat request, whose listener callbacks on this object finish the work. onFinishedSuccess and
 * onFinishedError are the shared exits that report to the task and hand control back to the frame
 * loop.
 */
package telbedor.lang.stage.actors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.stage.Scene;

/**
 * 世界里的数字员工 —— 一个继承自 {@link AbstractThingTaskActor} 的 ThingTask Actor，
 * 通过 {@link #execute()} 执行任务：LLM 模式下经由 ChatService 发起流式请求
 * （{@link #executeByLLM()} + {@link #getOrCreateChatService()}），否则模拟处理。
 *
 * 一个 Agent 的状态流转：
 * <pre>
 *   idle → moving → thinking → done / blocked → returning → idle
 * </pre>
 * - <b>idle</b>：空闲。每帧调用 {@link #pickTaskForClaim()} 扫描可领任务，有则先跑向任务。
 * - <b>moving</b>：在场景里逐帧平移到目标任务坐标，气泡显示剩余距离；到达后认领并开始，未领到则退开一段回到 idle。
 * - <b>thinking</b>：等待任务执行结果。
 * - <b>done / blocked</b>：成功/失败后保持 {@link #stateHold} 帧，然后跑回家位置或直接回到 idle。
 *
 * <p>跑动参数：{@code moveSpeed}（units/s）。
 */
public class WorldAgent extends AbstractThingTaskActor<String, String> implements ChatListener {
	/**
	 * State values are compared with equals() throughout and published unchanged by getStateMap,
	 * so renaming one changes what renderers receive.
	 */
	public static final String ST_IDLE = "idle";
	public static final String ST_THINKING = "thinking";
	public static final String ST_DONE = "done";
	public static final String ST_BLOCKED = "blocked";
	public static final String ST_MOVING = "moving";
	public static final String ST_RETURNING = "returning";

	// === 世界状态（每个 Agent 私有）===
	private volatile String agentState = ST_IDLE;
	/**
	 * Task content shown while moving or running; it is cleared on success, on a missed claim, and
	 * after the done/blocked hold ends.
	 */
	private volatile String intent;
	private volatile String bubble = "";
	private volatile String lastResult;
	private volatile String lastError;
	/**
	 * Name of the task this agent holds; the finish handlers look the task up by this name, so it
	 * must stay set until one of them runs.
	 */
	private volatile String claimedTaskName;

	private volatile int thinkFrames;
	private volatile long thinkStartTime;
	/**
	 * Countdown that realDoAction decrements while in done or blocked; it is reloaded from
	 * stateHold by each finish handler.
	 */
	private volatile int stateHoldFrames = 0;

	private long simulatedThinkMillis = 3000;
	/**
	 * Picks between the chat-service path and the sleep-based path in execute().
	 */
	private boolean useLLM = true;

	private ChatService chatService;
	private volatile ChatRequest currentRequest;
	/**
	 * Accumulates streamed chunks; every read and write happens under its own lock, because stream
	 * callbacks append while executeByLLM resets it.
	 */
	private final StringBuilder streamBuffer = new StringBuilder();

	private float posX, posY, posZ;

	// === 真跑动参数 ===
	private int completedCount = 0;
	/**
	 * Only X and Z are tracked for home; movement never changes posY.
	 */
	private float homeX, homeZ; // 空闲返回点
	private volatile float targetX, targetZ; // 当前跑动目标
	private float moveSpeed = 3f; // units/s
	/**
	 * Set when movement starts and cleared on arrival, so a later arrival cannot claim a stale
	 * target.
	 */
	private volatile String headingToTask; // 目标拿去领取的任务名

	/** 领取策略：sequence / nearest */
	private String claimStrategy = "sequence";
	/** 认领失败的任务；冷却一段时间后可再扫 */
	private final Map<String, Long> failedTasks = new ConcurrentHashMap<String, Long>();
	/**
	 * Also scales pruning: entries older than four times this, 12000 ms by default, are dropped
	 * once more than 8 are stored.
	 */
	private long claimCooldownMillis = 3000;

	/**
	 * Without a name, the name set by the base constructor is kept.
	 */
	public WorldAgent(Thing self, Scene scene) {
		this(null, self, scene);
	}

	/**
	 * Each configured value overrides its default only when it is positive or non-empty, so 0 or a
	 * missing attribute keeps the default.
	 */
	public WorldAgent(String agentName, Thing self, Scene scene) {
		super(scene, self);
		if (agentName != null && agentName.length() > 0)
			this.name = agentName;
		this.selfControlStatus = true;
		this.posX = self.getFloat("posX", 0);
		this.posY = self.getFloat("posY", 0);
		this.posZ = self.getFloat("posZ", 0);
		int sim = self.getInt("simulatedThinkMillis", 0);
		if (sim > 0)
			simulatedThinkMillis = sim;
		// Any non-empty value other than "false", in any letter case, turns chat mode on.
		String m = self.getString("useLLM");
		if (m != null && m.length() > 0)
			useLLM = !"false".equalsIgnoreCase(m);
		int hold = self.getInt("stateHoldFrames", 0);
		if (hold > 0)
			stateHold = hold;

		// 跑动配置
		this.homeX = posX;
		this.homeZ = posZ;
		float sp = self.getFloat("moveSpeed", 0);
		if (sp > 0)
			moveSpeed = sp;
		String cs = self.getString("claimStrategy");
		if (cs != null && cs.length() > 0)
			claimStrategy = cs;
		int cd = self.getInt("claimCooldownMillis", 0);
		if (cd > 0)
			claimCooldownMillis = cd;
	}

	/**
	 * Non-positive speeds are ignored here, although the frame loop has a branch for moveSpeed <=
	 * 0.
	 */
	public void setMoveSpeed(float v) {
		if (v > 0)
			moveSpeed = v;
	}

	public void setClaimStrategy(String s) {
		if (s != null && s.length() > 0)
			claimStrategy = s;
	}

	public String getClaimStrategy() {
		return claimStrategy;
	}

	// === State 机 ===

	private int stateHold = 20;

	/**
	 * Moving and returning are handled before the other states, so no task scan happens while the
	 * agent is walking.
	 */
	@Override
	public Object realDoAction(float delta) {
		// movingTo: 逐帧平移到目标 X/Z
		if (ST_MOVING.equals(agentState))
			return doMoving(delta);
		// returningHome: 逐帧平移回 home
		if (ST_RETURNING.equals(agentState))
			return doReturning(delta);

		// The bubble keeps streamed text, but an empty bubble, the claim text or an earlier
		// progress line is replaced by the frame and seconds counter.
		if (ST_THINKING.equals(agentState)) {
			thinkFrames++;
			long elapsed = System.currentTimeMillis() - thinkStartTime;
			String partial = getBubble();
			// A bubble is kept while it holds something other than the progress text or the claim
			// text, such as streamed output. The frame/seconds counter is written when the bubble is
			// empty, the claim text or already a progress line.
			if (partial != null && !partial.isEmpty() && !partial.startsWith("思考中") && !partial.startsWith("认领："))
				bubble = partial;
			else
				bubble = "思考中… 第 " + thinkFrames + " 帧 / 已 " + (elapsed / 1000.0) + "s";
			return null;
		}

		// With the default hold of 20, the agent stays here for 20 frames and changes state on the
		// 21st.
		if (ST_DONE.equals(agentState) || ST_BLOCKED.equals(agentState)) {
			if (stateHoldFrames > 0) {
				stateHoldFrames--;
				return null;
			}
			// Past the hold, the agent walks home if it is more than 0.3 units away; otherwise it
			// goes straight to idle.
			intent = null;
			// 完成后：若 moveSpeed>0 且已偏离 home，则先跑回 home
			if (moveSpeed > 0 && dist(posX, posZ, homeX, homeZ) > 0.3f) {
				targetX = homeX;
				targetZ = homeZ;
				agentState = ST_RETURNING;
				bubble = "返回自己的位置";
			} else {
				agentState = ST_IDLE;
				bubble = "";
			}
			return null;
		}

		// idle：每帧扫描一次可领任务（带本地冷却避免每帧都撞到刚失败的任务）
		WorldTask task = pickTaskForClaim();
		// With no positive speed the claim happens on the spot; otherwise the task's position
		// becomes the walk target and the claim waits for arrival.
		if (task != null) {
			if (moveSpeed <= 0)
				claimAndStart(task);
			else {
				headingToTask = task.getName();
				targetX = task.getPosX();
				targetZ = task.getPosZ();
				intent = task.getContent();
				bubble = "前往：" + intent;
				agentState = ST_MOVING;
			}
		} else if (bubble == null || bubble.isEmpty() || (ST_IDLE.equals(agentState) && intent == null)) {
			// Replaces an empty bubble, or any leftover text while idle with no intent, such as
			// the late-arrival message.
			bubble = "（空闲，等待任务）";
		}
		return null;
	}

	private Object doMoving(float delta) {
		// delta is in milliseconds, so moveSpeed 3 with a 16 ms frame gives a step of 0.048 units.
		float step = moveSpeed * delta / 1000f; // delta 已是 ms
		float dx = targetX - posX, dz = targetZ - posZ;
		float d = (float) Math.sqrt(dx * dx + dz * dz);
		// Arrival counts when this frame's step would reach the target or the distance falls below
		// 0.35, which keeps the agent from overshooting.
		if (d <= step || d < 0.35f) {
			WorldTask t = findTask(headingToTask);
			headingToTask = null;
			// Snapping to the target happens only when the claim succeeds.
			if (t != null && claimAndStart(t)) {
				posX = targetX;
				posZ = targetZ;
				return null;
			}
			// 到地方发现已被人领 → 再往回走一点，然后回到 idle，下一帧换任务
			float backDist = 1.4f;
			float hx = homeX - targetX, hz = homeZ - targetZ;
			float hd = (float) Math.sqrt(hx * hx + hz * hz);
			if (hd > 0.01f) {
				posX = targetX + hx / hd * backDist;
				posZ = targetZ + hz / hd * backDist;
			} else {
				// When home and target coincide there is no direction, so the offset goes along
				// +X.
				posX = targetX + backDist;
				posZ = targetZ;
			}
			// 标记失败冷却
			if (t != null)
				failedTasks.put(t.getName(), System.currentTimeMillis());
			agentState = ST_IDLE;
			intent = null;
			bubble = "晚了一步，换一张";
			return null;
		}
		posX += (dx / d) * step;
		posZ += (dz / d) * step;
		// 剩余距离显示在气泡
		bubble = "跑向任务… 剩余 " + String.format("%.1f", d);
		return null;
	}

	/**
	 * Same stepping as doMoving with a 0.2 arrival threshold; the bubble is not updated while
	 * returning.
	 */
	private Object doReturning(float delta) {
		float step = moveSpeed * delta / 1000f;
		float dx = homeX - posX, dz = homeZ - posZ;
		float d = (float) Math.sqrt(dx * dx + dz * dz);
		if (d <= step || d < 0.2f) {
			posX = homeX;
			posZ = homeZ;
			agentState = ST_IDLE;
			bubble = "";
			return null;
		}
		posX += (dx / d) * step;
		posZ += (dz / d) * step;
		return null;
	}

	private boolean claimAndStart(WorldTask task) {
		// claim() decides ownership; false means the task cannot be taken, and nothing on this
		// agent changes.
		if (!task.claim(name))
			return false;
		// A successful claim clears any earlier cooldown for this task name.
		failedTasks.remove(task.getName());
		claimedTaskName = task.getName();
		intent = task.getContent();
		bubble = "认领：" + intent;
		thinkFrames = 0;
		thinkStartTime = System.currentTimeMillis();
		// The state is set to thinking before start(); if start() finished synchronously, setting
		// it afterwards would overwrite done or blocked.
		agentState = ST_THINKING;
		start(task.getContent());
		return true;
	}

	private WorldTask pickTaskForClaim() {
		// Runs on every idle frame and rebuilds the task list from the scene each time.
		long now = System.currentTimeMillis();
		// 清理过期冷却
		if (failedTasks.size() > 8)
			failedTasks.entrySet().removeIf(e -> now - e.getValue() > claimCooldownMillis * 4);
		// The nearest strategy uses flat X/Z distance and keeps the earlier task on ties; any
		// other strategy value falls through to sequence order.
		if ("nearest".equals(claimStrategy)) {
			WorldTask best = null;
			float bestD = Float.MAX_VALUE;
			for (WorldTask t : allTasks()) {
				if (!t.isAvailable() || isCoolingDown(t.getName(), now))
					continue;
				float d = dist(posX, posZ, t.getPosX(), t.getPosZ());
				if (d < bestD) {
					bestD = d;
					best = t;
				}
			}
			return best;
		}
		// Sequence order is the order of allActors: scene actors first, then the extra default
		// actors.
		for (WorldTask t : allTasks()) {
			if (t.isAvailable() && !isCoolingDown(t.getName(), now))
				return t;
		}
		return null;
	}

	private boolean isCoolingDown(String taskName, long now) {
		if (taskName == null)
			return false;
		Long t = failedTasks.get(taskName);
		// A task that failed at 1000 ms is skipped while now is below 4000 ms with the default
		// 3000 ms cooldown.
		return t != null && (now - t) < claimCooldownMillis;
	}

	/**
	 * Horizontal distance only; Y is ignored.
	 */
	private static float dist(float x1, float z1, float x2, float z2) {
		float dx = x1 - x2, dz = z1 - z2;
		return (float) Math.sqrt(dx * dx + dz * dz);
	}

	// === AbstractThingTaskActor.execute() ===

	@Override
	protected String execute() throws Throwable {
		if (useLLM)
			return executeByLLM();
		else
			return executeSimulated();
	}

	/**
	 * Blocks the calling thread for simulatedThinkMillis, then finishes through the same success
	 * handler the chat path uses.
	 */
	private String executeSimulated() throws Throwable {
		try {
			Thread.sleep(simulatedThinkMillis);
			String r = "已处理：「" + getParams() + "」";
			onFinishedSuccess(r);
			return r;
		} catch (Throwable e) {
			onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Returns null right after sending; the result arrives later through onStreamResult and
	 * onStreamRequestFinished, or through onException or onError.
	 */
	private String executeByLLM() throws Throwable {
		try {
			ChatService svc = getOrCreateChatService();
			// Prefers the stored creation error, so a failed service build is reported instead of
			// the generic message.
			if (svc == null) {
				String msg = lastError != null && lastError.startsWith("创建 ChatService 失败") ? lastError : "没有可用的 ChatService";
				onFinishedError(msg);
				return null;
			}
			ChatRequest req = new ChatRequest(new java.util.ArrayList<ChatMessage>());
			req.addMessage(ChatMessage.newSystemMessage("你正在一个虚拟世界里工作。请简洁地完成交给你的任务，直接给出结果，不要客套。"));
			req.addMessage(ChatMessage.newUserMessage(makePrompt(getParams())));
			req.setChatService(svc);
			// The buffer is cleared before the request is sent, so chunks from a previous task
			// cannot leak into this one.
			synchronized (streamBuffer) {
				streamBuffer.setLength(0);
			}
			currentRequest = req;
			svc.requestStream(req);
			return null;
		} catch (Throwable e) {
			onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage());
			throw e;
		}
	}

	private String makePrompt(String task) {
		return "任务：" + task;
	}

	/**
	 * Lazily builds one shared service with a double-checked lock; if creation fails, null is
	 * returned and the next call tries again.
	 */
	private ChatService getOrCreateChatService() {
		if (chatService != null)
			return chatService;
		synchronized (this) {
			if (chatService != null)
				return chatService;
			try {
				// Uses the scene's ActionContext when a scene exists, otherwise a fresh one.
				ActionContext ac = getScene() != null ? getScene().getActionContext() : new ActionContext();
				Thing def = World.getInstance().getThing("_local.telbedor.config.DefaultChatService/@Default/@DeepSeek-default");
				if (def != null) {
					Object o = def.doAction("create", ac);
					if (o instanceof ChatService) {
						chatService = (ChatService) o;
						// Registers this agent as a listener once, at creation; this is how the
						// chat callbacks below get routed here.
						chatService.addChatListener(this);
					}
				}
			} catch (Throwable e) {
				lastError = "创建 ChatService 失败: " + e.getMessage();
			}
			return chatService;
		}
	}

	/**
	 * The success exit: reports to the claimed task, sets status 2 and the hold, and leaves the
	 * next move to the frame loop.
	 */
	private void onFinishedSuccess(String result) {
		this.result = result;
		lastResult = result;
		completedCount++;
		WorldTask t = findTask(claimedTaskName);
		if (t != null)
			t.complete(result);
		agentState = ST_DONE;
		stateHoldFrames = stateHold;
		// Results over 40 characters show their first 40 plus an ellipsis; e.g. a 100-character
		// result shows characters 0 to 39.
		bubble = "完成：" + (result == null ? "" : (result.length() > 40 ? result.substring(0, 40) + "…" : result));
		intent = null;
		// Clearing the task name means a later error callback finds no task and cannot fail a task
		// that is already complete.
		claimedTaskName = null;
		currentRequest = null;
		status = 2;
	}

	/**
	 * The failure exit mirrors the success one with status 3; intent stays set until the blocked
	 * hold ends.
	 */
	private void onFinishedError(String msg) {
		lastError = msg;
		WorldTask t = findTask(claimedTaskName);
		if (t != null)
			t.fail(msg);
		agentState = ST_BLOCKED;
		stateHoldFrames = stateHold;
		bubble = "失败：" + msg;
		claimedTaskName = null;
		currentRequest = null;
		status = 3;
	}

	@Override
	public String getName() {
		return name;
	}

	// === ChatListener (only take effect in LLM mode) ===

	@Override
	public void onResult(telbedor.lang.ai.chat.ChatService chatService, telbedor.lang.ai.chat.ChatRequest request, telbedor.lang.ai.chat.ChatResponse response) {
		// Used for non-streamed responses; a null response, or an exception while reading it,
		// becomes the no-output placeholder.
		String content = null;
		try {
			content = response == null ? null : response.getContent();
		} catch (Throwable e) {
		}
		if (content == null)
			content = "（无输出）";
		onFinishedSuccess(content);
	}

	/**
	 * Each chunk is appended, and the bubble shows only the last 60 characters with newlines
	 * flattened; a 100-character buffer shows an ellipsis plus characters 40 to 99.
	 */
	@Override
	public void onStreamResult(telbedor.lang.ai.chat.ChatService chatService, telbedor.lang.ai.chat.ChatRequest request, telbedor.lang.ai.chat.ChatResponse response, boolean end) {
		try {
			String piece = response == null ? null : response.getContent();
			if (piece == null)
				return;
			synchronized (streamBuffer) {
				streamBuffer.append(piece);
				String all = streamBuffer.toString();
				String tail = all.length() > 60 ? "…" + all.substring(all.length() - 60) : all;
				bubble = "生成中：" + tail.replace('\n', ' ');
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Acts only while still thinking, so a stream already ended by onError or onException is not
	 * turned into a success.
	 */
	@Override
	public void onStreamRequestFinished(telbedor.lang.ai.chat.ChatService chatService, telbedor.lang.ai.chat.ChatRequest request) {
		if (ST_THINKING.equals(agentState)) {
			String full;
			synchronized (streamBuffer) {
				full = streamBuffer.toString();
			}
			if (full.length() == 0)
				full = "（无输出）";
			onFinishedSuccess(full);
		}
	}

	/**
	 * A null exception is reported as an unknown error.
	 */
	@Override
	public void onException(telbedor.lang.ai.chat.ChatService chatService, telbedor.lang.ai.chat.ChatRequest request, Exception e) {
		onFinishedError(e == null ? "未知异常" : (e.getClass().getSimpleName() + ": " + e.getMessage()));
	}

	/**
	 * The server message is appended when present; failures while reading it are ignored and the
	 * plain text is kept.
	 */
	@Override
	public void onError(telbedor.lang.ai.chat.ChatService chatService, telbedor.lang.ai.chat.ChatRequest request, telbedor.lang.ai.chat.ChatResponseError error) {
		String msg = "服务端错误";
		try {
			if (error != null)
				if (error.getMessage() != null)
					msg += ": " + error.getMessage();
		} catch (Throwable e) {
		}
		onFinishedError(msg);
	}

	/**
	 * Tool calls are not handled by this agent.
	 */
	@Override
	public boolean onToolCalls(telbedor.lang.ai.chat.ChatService chatService, telbedor.lang.ai.chat.ChatRequest request, telbedor.lang.ai.chat.ChatResponse response) {
		return false;
	}

	@Override
	public void onToolCallExecuted(telbedor.lang.ai.chat.ChatService chatService, telbedor.lang.ai.chat.ChatRequest request, telbedor.lang.ai.chat.ChatResponse response, telbedor.lang.ai.chat.ToolCall toolCall, telbedor.lang.ai.chat.ChatMessage toolMessage) {
	}

	// === Scene helpers ===

	@SuppressWarnings("unchecked")
	private List<telbedor.lang.stage.Actor> allActors() {
		// Merges the scene's public actor list with its private defaultActorList, read by
		// reflection and skipping duplicates; if that read fails, only the public list is
		// returned.
		List<telbedor.lang.stage.Actor> list = new ArrayList<telbedor.lang.stage.Actor>();
		Scene s = getScene();
		if (s == null)
			return list;
		list.addAll(s.getActorList());
		try {
			java.lang.reflect.Field f = Scene.class.getDeclaredField("defaultActorList");
			f.setAccessible(true);
			Object v = f.get(s);
			if (v instanceof List) {
				for (Object o : (List<?>) v) {
					if (o instanceof telbedor.lang.stage.Actor && !list.contains(o))
						list.add((telbedor.lang.stage.Actor) o);
				}
			}
		} catch (Throwable e) {
		}
		return list;
	}

	/**
	 * Rebuilt on every call, so newly added or removed tasks are seen on the next frame.
	 */
	private List<WorldTask> allTasks() {
		List<WorldTask> list = new ArrayList<WorldTask>();
		for (telbedor.lang.stage.Actor a : allActors())
			if (a instanceof WorldTask)
				list.add((WorldTask) a);
		return list;
	}

	private WorldTask findAvailableTask() {
		for (WorldTask t : allTasks())
			if (t.isAvailable())
				return t;
		return null;
	}

	/**
	 * Returns the first task whose name matches; a null name returns null without scanning.
	 */
	private WorldTask findTask(String taskName) {
		if (taskName == null)
			return null;
		for (WorldTask t : allTasks())
			if (taskName.equals(t.getName()))
				return t;
		return null;
	}

	// === 只读状态 getters（供渲染）===

	public String getAgentState() {
		return agentState;
	}

	public int getThinkFrames() {
		return thinkFrames;
	}

	public String getIntent() {
		return intent;
	}

	public String getBubble() {
		return bubble;
	}

	public String getLastResult() {
		return lastResult;
	}

	public String getLastError() {
		return lastError;
	}

	public int getCompletedCount() {
		return completedCount;
	}

	public float getPosX() {
		return posX;
	}

	public float getPosY() {
		return posY;
	}

	public float getPosZ() {
		return posZ;
	}

	/**
	 * Moves the agent and its home together, so a later return walks to this new spot.
	 */
	public void setPosition(float x, float y, float z) {
		this.posX = x;
		this.posY = y;
		this.posZ = z;
		this.homeX = x;
		this.homeZ = z;
	}

	/** 直接传送（不动画） */
	public void moveTo(float x, float z) {
		// Home is left unchanged, so after a task finishes the agent walks back to its old home.
		posX = x;
		posZ = z;
	}

	public float getHomeX() {
		return homeX;
	}

	public float getHomeZ() {
		return homeZ;
	}

	public boolean isUseLLM() {
		return useLLM;
	}

	public void setUseLLM(boolean useLLM) {
		this.useLLM = useLLM;
	}

	/**
	 * A new map on each call, in fixed key order; pos is a new array, so changing it does not move
	 * the agent.
	 */
	public Map<String, Object> getStateMap() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", name);
		m.put("kind", "agent");
		m.put("pos", new float[] { posX, posY, posZ });
		m.put("state", agentState);
		m.put("thinkFrames", thinkFrames);
		m.put("intent", intent);
		m.put("bubble", bubble);
		m.put("lastResult", lastResult);
		m.put("lastError", lastError);
		m.put("completedCount", completedCount);
		m.put("useLLM", useLLM);
		return m;
	}
}
