/*
 * Runs a task-taking agent as a frame-driven state machine. Each realDoAction call first polls the
 * scene sensor, then acts on agentState: an idle agent picks an available task, walks to it while
 * moving, claims it and enters thinking. The result then arrives through ChatListener callbacks,
 * which set done or blocked; after a hold period the agent returns home and goes idle. Callbacks
 * act only when their request is the same object as currentRequest, and both finish paths clear
 * currentRequest. Tasks are located by scanning scene actors each time, so a task is tracked by
 * name rather than by reference.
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
 * WorldAgent —— 世界里的"居民"。
 *
 * 一句话职责：站在自己的位置上，看到任务就去认领，跑到任务位置开工，
 *             认领后把任务内容交给 ChatAgent（或本地 ChatService）去执行，完成后标记任务完成、
 *             显示结果气泡，然后跑回自己的位置，寻找下一个任务。
 *
 * 设计要点：
 *   - 继承 AbstractThingTaskActor，自己管理执行状态。
 *   - 两种执行后端：
 *       useLLM=true  → 把任务 prompt 交给 ChatService 流式请求，
 *                      通过 ChatListener 的回调刷新气泡，结束时 complete()；
 *       useLLM=false → 固定停顿 simulatedThinkMillis 毫秒，返回固定结果（离线兜底）。
 *
 * 状态（agentState）：
 *   idle / moving / returning / thinking / done / blocked —— 前端可直接对着它画气泡和移动动画。
 *
 * 移动模拟（由 moveSpeed 决定）：
 *   - moveSpeed>0 且找到任务后，先走到任务的 (x,z) 才认领；认领成功后开始 thinking。
 *   - 完成或失败并保持若干帧后，若位置离家较远，跑回自己 (homeX,homeZ)，然后进入 idle。
 *   - moveSpeed<=0 时跳过所有位移，原地认领。
 */
public class WorldAgent5 extends AbstractThingTaskActor<String, String> implements ChatListener {

	/**
	 * State names published through agentState and getStateMap; realDoAction compares against
	 * these exact strings, so a renamed value stops its branch from running.
	 */
	public static final String ST_IDLE = "idle";
	public static final String ST_THINKING = "thinking";
	public static final String ST_DONE = "done";
	public static final String ST_BLOCKED = "blocked";
	public static final String ST_MOVING = "moving";
	public static final String ST_RETURNING = "returning";

	// ====================================================================
	// 运行状态字段
	// ====================================================================
	private volatile String agentState = ST_IDLE;
	/**
	 * Task content shown while heading to or working on a task; null together with the idle state
	 * means the idle placeholder bubble may be shown.
	 */
	private volatile String intent;
	private volatile String bubble = "";
	private volatile String lastResult;
	private volatile String lastError;
	/**
	 * Name of the claimed task, used by both finish paths to look the task up again and mark it
	 * complete or failed; both paths clear it afterwards.
	 */
	private volatile String claimedTaskName;

	/**
	 * Frames counted while thinking, reset to 0 on each successful claim.
	 */
	private volatile int thinkFrames;
	private volatile long thinkStartTime;
	/**
	 * Frames left to stay in done or blocked before returning home or going idle; counted down
	 * once per frame.
	 */
	private volatile int stateHoldFrames = 0;

	/**
	 * Sleep length for the offline path; only a positive stateful attribute replaces the 3000 ms
	 * default.
	 */
	private long simulatedThinkMillis = 3000;
	private boolean useLLM = true;

	// 本地 LLM 执行用的 ChatService（按需创建）
	private ChatService chatService;

	// 当前正在进行的请求
	private volatile ChatRequest currentRequest;
	/**
	 * Accumulates streamed pieces for one request; every access synchronizes on the buffer itself,
	 * and it is emptied before each new request.
	 */
	private final StringBuilder streamBuffer = new StringBuilder();

	// 位置与统计
	private float posX;
	private float posY;
	private float posZ;
	private int completedCount = 0;

	// ====== 空间规划 ======
	private float homeX;
	/**
	 * Home is the configured start position; only setPosition changes it later.
	 */
	private float homeZ;
	/**
	 * Current movement target, pointing either at a task position while moving or at home while
	 * returning.
	 */
	private volatile float targetX;
	private volatile float targetZ;
	private float moveSpeed = 3.0f;
	/**
	 * Task name chosen before walking; doMoving looks the task up again by this name on arrival,
	 * so a task removed meanwhile yields null.
	 */
	private volatile String headingToTask;

	// ====== 任务接取策略（避免冲突与连环放弃）======
	// 策略：sequence（按顺序找第一个可用 + 没在冷却）或 nearest（最近的可用 + 没在冷却）
	private String claimStrategy = "sequence";
	// 最近认领失败/被抢的任务名 → 失败时间戳（ms）。处于冷却期内的任务跳过
	private final java.util.Map<String, Long> failedTasks = new java.util.concurrent.ConcurrentHashMap<>();
	// 冷却时长（ms），失败后这个时间窗口内不再尝试
	private long claimCooldownMillis = 3000;

	// ====== ChatAgent 人格 Thing 路径 ======
	private String personPath;
	/**
	 * ChatAgent of the running request, read when the stream ends to prefer its last assistant
	 * message; cleared after that.
	 */
	private volatile ChatAgent currentChatAgent;

	/**
	 * A null agent name leaves the inherited name unchanged.
	 */
	public WorldAgent5(Thing self, Scene scene) {
		this(null, self, scene, null);
	}

	// ====== 感知：定期触发场景的 onProximity ======
	private long sensorIntervalMillis = 400;
	/**
	 * Time of the last sensor run; with the 400 ms interval, a call at 1000 ms blocks further runs
	 * until 1400 ms.
	 */
	private long lastSensorTime = 0;

	/**
	 * Calls the scene thing's onProximity action at most once per interval, passing this agent and
	 * its x/z position. A non-empty reply replaces the bubble; a 75-character reply becomes its
	 * first 60 characters plus an ellipsis. Any failure only records lastError, so the frame
	 * continues.
	 */
	protected void runSensor() {
		long now = System.currentTimeMillis();
		if (now - lastSensorTime < sensorIntervalMillis) {
			return;
		}
		lastSensorTime = now;
		Scene sc = getScene();
		if (sc == null || sc.getThing() == null) {
			return;
		}
		try {
			ActionContext ac = sc.getActionContext();
			if (ac == null) {
				// A fresh context is used when the scene supplies none, so the action still runs.
				ac = new ActionContext();
			}
			Object r = sc.getThing().doAction("onProximity", ac,
					new Object[] { "agentBody", this, "agentName", this.getName(), "x", posX, "z", posZ });
			if (r != null) {
				String msg = String.valueOf(r);
				if (msg.length() > 0) {
					bubble = msg.length() > 60 ? msg.substring(0, 60) + "…" : msg;
				}
			}
		} catch (Throwable e) {
			lastError = "感知异常：" + e.getClass().getSimpleName() + ": " + e.getMessage();
		}
	}

	public WorldAgent5(String agentName, Thing selfThing, Scene scene) {
		this(agentName, selfThing, scene, null);
	}

	/**
	 * Reads the configured position as both the current and the home position; tuning attributes
	 * override defaults only when positive or non-empty.
	 */
	public WorldAgent5(String agentName, Thing selfThing, Scene scene, String personPath) {
		super(scene, selfThing);
		this.personPath = personPath;
		if (agentName != null && agentName.length() > 0) {
			this.name = agentName;
		}
		// Marks the status as managed here; the finish paths set status themselves.
		this.selfControlStatus = true; // 自己管理执行状态

		// 空间规划：thing.xml 里配置的坐标作为"家"
		posX = selfThing.getFloat("posX", 0);
		posY = selfThing.getFloat("posY", 0);
		posZ = selfThing.getFloat("posZ", 0);

		// 可调参数（属性缺省时保持默认值）
		int sim = selfThing.getInt("simulatedThinkMillis", 0);
		if (sim > 0) simulatedThinkMillis = sim;
		String m = selfThing.getString("useLLM");
		// Any non-empty value other than "false" (ignoring case) enables the chat path.
		if (m != null && m.length() > 0) useLLM = !"false".equalsIgnoreCase(m);
		int hold = selfThing.getInt("stateHoldFrames", 0);
		if (hold > 0) stateHold = hold;

		homeX = posX;
		homeZ = posZ;
		float sp = selfThing.getFloat("moveSpeed", 0);
		if (sp > 0) moveSpeed = sp;

		// 任务接取策略
		String cs = selfThing.getString("claimStrategy");
		if (cs != null && cs.length() > 0) claimStrategy = cs;
		int cd = selfThing.getInt("claimCooldownMillis", 0);
		if (cd > 0) claimCooldownMillis = cd;
	}

	// ====== 配置 ======
	public void setMoveSpeed(float v) { if (v > 0) moveSpeed = v; }
	public void setClaimStrategy(String s) { if (s != null && s.length() > 0) claimStrategy = s; }
	public String getClaimStrategy() { return claimStrategy; }

	/**
	 * Default hold of 20 frames after finishing; replaced by a positive stateHoldFrames attribute.
	 */
	private int stateHold = 20;

	/**
	 * One frame of the state machine. Moving and returning delegate to their helpers. Thinking
	 * only refreshes the bubble, because the finish callbacks change the state. Done and blocked
	 * count down the hold, then head home or go idle. Otherwise the agent picks a task; it returns
	 * null in every case.
	 */
	@Override
	public Object realDoAction(float delta) {
		// 感知逻辑
		runSensor();

		// 正在往某处跑（接近任务或回家）
		if (ST_MOVING.equals(agentState)) {
			return doMoving(delta);
		}
		if (ST_RETURNING.equals(agentState)) {
			return doReturning(delta);
		}

		// 已经在思考：更新气泡，等回调
		if (ST_THINKING.equals(agentState)) {
			thinkFrames++;
			long elapsed = System.currentTimeMillis() - thinkStartTime;
			String partial = getBubble();
			// partial is the current bubble. If streaming or a tool callback has written real
			// text, it is kept. Only an empty bubble, the claim text or the "思考中" placeholder is
			// replaced with the frame and time counter.
			if (partial != null && !partial.isEmpty() && !partial.startsWith("思考中") && !partial.startsWith("认领：")) {
				bubble = partial;
			} else {
				bubble = "思考中… 第 " + thinkFrames + " 帧 / 已 " + (elapsed / 1000.0) + "s";
			}
			return null;
		}

		// 刚处理完
		if (ST_DONE.equals(agentState) || ST_BLOCKED.equals(agentState)) {
			if (stateHoldFrames > 0) {
				stateHoldFrames--;
				return null;
			}
			intent = null;
			// Returns home only when more than 0.3 units away, so an agent already near home goes
			// straight to idle.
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

		// 找任务
		WorldTask task = pickTaskForClaim();
		if (task != null) {
			if (moveSpeed <= 0) {
				// 不移动模式：原地直接认领
				claimAndStart(task);
			} else {
				headingToTask = task.getName();
				targetX = task.getPosX();
				targetZ = task.getPosZ();
				intent = task.getContent();
				bubble = "前往：" + intent;
				agentState = ST_MOVING;
			}
		} else {
			// 保底：避免空气泡闪烁
			if (bubble == null || bubble.isEmpty() || (ST_IDLE.equals(agentState) && intent == null)) {
				bubble = "（空闲，等待任务）";
			}
		}
		return null;
	}

	/** 往任务坐标移动。到达后尝试 claim；失败就退回空闲 */
	private Object doMoving(float delta) {
		float step = moveSpeed * delta / 1000f;
		float dx = targetX - posX;
		float dz = targetZ - posZ;
		float d = (float) Math.sqrt(dx * dx + dz * dz);

		// Arrival counts when the next step would overshoot or the remaining distance is below
		// 0.35, which avoids jitter around the target.
		if (d <= step || d < 0.35f) {
			// 到达：按名字重新找任务并认领
			WorldTask t = findTask(headingToTask);
			headingToTask = null;
			// The position snaps onto the target only after a successful claim; claimAndStart has
			// already switched to thinking.
			if (t != null && claimAndStart(t)) {
				posX = targetX; posZ = targetZ;
				return null;
			}
			// 任务被抢/消失：从任务位置朝家的方向退开一段距离
			float backDist = 1.4f;
			float hx = homeX - targetX;
			float hz = homeZ - targetZ;
			float hd = (float) Math.sqrt(hx * hx + hz * hz);
			if (hd > 0.01f) {
				posX = targetX + hx / hd * backDist;
				posZ = targetZ + hz / hd * backDist;
			} else {
				posX = targetX + backDist;
				posZ = targetZ;
			}
			// 记入失败冷却
			if (t != null) failedTasks.put(t.getName(), System.currentTimeMillis());
			agentState = ST_IDLE;
			intent = null;
			bubble = "晚了一步，换一张";
			return null;
		} else {
			posX += dx / d * step;
			posZ += dz / d * step;
			bubble = "跑向任务… 剩余 " + String.format("%.1f", d);
			return null;
		}
	}

	/** 跑回自己的家位置。到了就 idle */
	private Object doReturning(float delta) {
		float step = moveSpeed * delta / 1000f;
		float dx = homeX - posX;
		float dz = homeZ - posZ;
		float d = (float) Math.sqrt(dx * dx + dz * dz);
		if (d <= step || d < 0.2f) {
			posX = homeX; posZ = homeZ;
			agentState = ST_IDLE;
			bubble = "";
			return null;
		} else {
			posX += dx / d * step;
			posZ += dz / d * step;
			return null;
		}
	}

	/** 实际认领并启动 AI 执行 */
	private boolean claimAndStart(WorldTask task) {
		if (!task.claim(name)) return false;
		// 认领成功 → 清掉失败冷却记录（避免 map 长期堆积）
		failedTasks.remove(task.getName());
		claimedTaskName = task.getName();
		intent = task.getContent();
		bubble = "认领：" + intent;
		thinkFrames = 0;
		thinkStartTime = System.currentTimeMillis();
		agentState = ST_THINKING;
		startByChatAgent(task.getContent());
		return true;
	}

	/**
	 * 把任务内容交给这个 Agent 的 ChatAgent 去执行（调用它的 request()）。
	 *
	 * 没有配置人格 Thing 时退回默认的 start(..)，
	 * 这样没 ChatAgent 的 world 也能跑。
	 */
	private void startByChatAgent(String content) {
		// Clears text from a previous request so stream pieces of the new one are not appended to
		// it.
		synchronized (streamBuffer) { streamBuffer.setLength(0); }

		try {
			Thing person = personPath == null ? null : World.getInstance().getThing(personPath);
			// Without a configured person thing, the inherited start(..) is called instead of the
			// ChatAgent.
			if (person == null) {
				// 没有人格 Thing → 走默认 start(..)
				start(content);
				return;
			}
			ChatAgent ca = ChatAgent.getChatAgent(person);
			if (ca == null || ca.getChatService() == null) {
				onFinishedError("拿不到 ChatAgent 或 ChatService");
				return;
			}
			// A ChatAgent still chatting fails this task immediately rather than queueing it.
			if (ca.isChatting()) {
				onFinishedError("它上一个任务还没做完");
				return;
			}
			currentChatAgent = ca;
			// ChatAgent 的请求就是自己的请求，共享服务上别的请求的回调都忽略
			currentRequest = ca.getChatRequest();
			ca.getChatService().addChatListener(this);
			ca.request(content);
		} catch (Throwable e) {
			onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/**
	 * 按策略选一个可用任务来认领。
	 * - sequence：场景里排第一个可用 + 没在冷却的任务
	 * - nearest：场景里最近的可用 + 没在冷却的任务
	 * 冷却的任务跳过，冷却过期后重新参与选择。
	 */
	private WorldTask pickTaskForClaim() {
		// Expired cooldowns are purged only when more than 8 entries exist, and only those older
		// than four times the cooldown (12000 ms by default).
		long now = System.currentTimeMillis();
		// 清理过期的冷却记录，避免 map 长期堆积
		if (failedTasks.size() > 8) {
			failedTasks.entrySet().removeIf(e -> now - e.getValue() > claimCooldownMillis * 4);
		}
		// Nearest keeps the strictly closer task, so on equal distances the earlier task in scan
		// order wins; any other strategy value falls through to sequence.
		if ("nearest".equals(claimStrategy)) {
			WorldTask best = null;
			float bestD = Float.MAX_VALUE;
			for (WorldTask t : allTasks()) {
				if (!t.isAvailable()) continue;
				if (isCoolingDown(t.getName(), now)) continue;
				float d = dist(posX, posZ, t.getPosX(), t.getPosZ());
				if (d < bestD) { bestD = d; best = t; }
			}
			return best;
		}
		// sequence（默认）：第一个可用 + 不在冷却的
		for (WorldTask t : allTasks()) {
			if (!t.isAvailable()) continue;
			if (isCoolingDown(t.getName(), now)) continue;
			return t;
		}
		return null;
	}

	/**
	 * A failure recorded at time t blocks the name until t plus claimCooldownMillis, 3000 ms by
	 * default.
	 */
	private boolean isCoolingDown(String taskName, long now) {
		if (taskName == null) return false;
		Long t = failedTasks.get(taskName);
		return t != null && (now - t) < claimCooldownMillis;
	}

	private static float dist(float x1, float z1, float x2, float z2) {
		float dx = x1 - x2, dz = z1 - z2;
		return (float) Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Chooses between the streaming chat path and the fixed offline delay.
	 */
	@Override
	protected String execute() throws Throwable {
		if (useLLM) return executeByLLM();
		return executeSimulated();
	}

	/**
	 * Blocks the calling thread for the configured time, then finishes successfully with the
	 * parameters echoed back; an interrupt or other failure is reported through onFinishedError
	 * and rethrown.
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
	 * Builds a two-message request (system instruction plus the task prompt) and starts streaming.
	 * It returns null, because the result reaches onFinishedSuccess through the listener
	 * callbacks.
	 */
	private String executeByLLM() throws Throwable {
		try {
			ChatService svc = getOrCreateChatService();
			if (svc == null) {
				// Reuses the creation error recorded by getOrCreateChatService when there is one,
				// so the bubble shows why no service exists.
				String msg = lastError != null && lastError.startsWith("创建 ChatService 失败") ? lastError : "没有可用的 ChatService";
				onFinishedError(msg);
				return null;
			}
			ChatRequest req = new ChatRequest(new ArrayList<ChatMessage>());
			req.addMessage(ChatMessage.newSystemMessage(
				"你正在一个虚拟世界里工作。请简洁地完成交给你的任务，直接给出结果，不要客套。"));
			req.addMessage(ChatMessage.newUserMessage(makePrompt(getParams())));
			req.setChatService(svc);
			synchronized (streamBuffer) { streamBuffer.setLength(0); }
			currentRequest = req;
			svc.requestStream(req);  // 结果通过 ChatListener 回调返回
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
	 * Creates the shared service at most once, with a second null check inside the lock. The agent
	 * registers as a listener only at creation. A failed creation leaves the field null, so
	 * creation is tried again on the next call.
	 */
	private ChatService getOrCreateChatService() {
		if (chatService != null) return chatService;
		synchronized (this) {
			if (chatService != null) return chatService;
			try {
				ActionContext ac = getScene() != null ? getScene().getActionContext() : new ActionContext();
				Thing def = World.getInstance().getThing("_local.telbedor.config.DefaultChatService/@Default/@DeepSeek-default");
				if (def != null) {
					Object o = def.doAction("create", ac);
					if (o instanceof ChatService) {
						chatService = (ChatService) o;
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
	 * Records the result, marks the claimed task complete, and enters done with the hold counter
	 * set. Clearing currentRequest makes later callbacks for the same request return early. A
	 * result of 50 characters is shown as its first 40 plus an ellipsis.
	 */
	private void onFinishedSuccess(String result) {
		this.result = result;
		this.lastResult = result;
		completedCount++;
		WorldTask t = findTask(claimedTaskName);
		if (t != null) {
			t.complete(result);
		}
		agentState = ST_DONE;
		stateHoldFrames = stateHold;
		bubble = "完成：" + (result == null ? "" : (result.length() > 40 ? result.substring(0, 40) + "…" : result));
		intent = null;
		claimedTaskName = null;
		currentRequest = null;
		this.status = 2;  // 自己设置结束状态
	}

	/**
	 * Marks the claimed task failed and enters blocked with the same hold; unlike success, intent
	 * is kept so the failed task stays visible.
	 */
	private void onFinishedError(String msg) {
		this.lastError = msg;
		WorldTask t = findTask(claimedTaskName);
		if (t != null) {
			t.fail(msg);
		}
		agentState = ST_BLOCKED;
		stateHoldFrames = stateHold;
		bubble = "失败：" + msg;
		claimedTaskName = null;
		currentRequest = null;
		this.status = 3;
	}

	// ====== Actor 接口 ======
	@Override
	public String getName() { return name; }

	// ====== ChatListener ======
	@Override
	public void onResult(ChatService chatService, ChatRequest request, ChatResponse response) {
		if (request != currentRequest) return;
		String content = null;
		try {
			content = response == null ? null : response.getContent();
		} catch (Throwable ignored) {}
		if (content == null) content = "（无输出）";
		onFinishedSuccess(content);
	}

	@Override
	public void onStreamResult(ChatService chatService, ChatRequest request, ChatResponse response, boolean end) {
		if (request != currentRequest) return;
		try {
			String piece = response == null ? null : response.getContent();
			if (piece == null) return;
			synchronized (streamBuffer) {
				streamBuffer.append(piece);
				String all = streamBuffer.toString();
				String tail = all.length() > 60 ? "…" + all.substring(all.length() - 60) : all;
				bubble = "生成中：" + tail.replace('\n', ' ');
			}
		} catch (Throwable ignored) {}
	}

	@Override
	public void onStreamRequestFinished(ChatService chatService, ChatRequest request) {
		// 流式完结：优先取 ChatAgent 会话里最后一条 assistant 消息作为结果，没有则用流式缓冲
		if (ST_THINKING.equals(agentState) && request == currentRequest) {
			String full = null;
			ChatAgent ca = currentChatAgent;
			if (ca != null && ca.getChatRequest() != null && ca.getChatRequest().getMessages() != null) {
				java.util.List<ChatMessage> msgs = ca.getChatRequest().getMessages();
				// Scans from the newest message backwards and takes the first assistant message
				// with non-empty content.
				for (int i = msgs.size() - 1; i >= 0; i--) {
					ChatMessage m = msgs.get(i);
					if ("assistant".equals(m.getRole()) && m.getContent() != null && m.getContent().length() > 0) {
						full = m.getContent();
						break;
					}
				}
			}
			if (full == null) {
				synchronized (streamBuffer) { full = streamBuffer.toString(); }
			}
			if (full.length() == 0) full = "（无输出）";
			onFinishedSuccess(full);
			currentChatAgent = null; // 使用完释放引用，下次认领重新设置
		}
	}

	@Override
	public void onException(ChatService chatService, ChatRequest request, Exception e) {
		if (request != currentRequest) return;
		onFinishedError(e == null ? "未知异常" : (e.getClass().getSimpleName() + ": " + e.getMessage()));
	}

	@Override
	public void onError(ChatService chatService, ChatRequest request, ChatResponseError error) {
		if (request != currentRequest) return;
		String msg = "服务端错误";
		try {
			if (error != null && error.getMessage() != null) msg += ": " + error.getMessage();
		} catch (Throwable ignored) {}
		onFinishedError(msg);
	}

	/**
	 * Returning true lets the chat service continue with the tool calls.
	 */
	@Override
	public boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response) {
		// 默认继续往下
		return true;
	}

	@Override
	public void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response, ToolCall toolCall, ChatMessage toolMessage) {
		try {
			String nm = (toolCall != null && toolCall.getFunction() != null) ? String.valueOf(toolCall.getFunction().getName()) : "工具";
			bubble = "调用工具：" + nm;
		} catch (Throwable ignored) {}
	}

	// ====== 任务发现（同时走 getActorList 和反射拿 defaultActorList 两路）======
	/**
	 * 收集场景中的所有 Actor：活动列表加上通过反射读取的 defaultActorList（去重）。
	 */
	private List<Actor> allActors() {
		List<Actor> list = new ArrayList<Actor>();
		Scene s = getScene();
		if (s == null) return list;
		list.addAll(s.getActorList());
		try {
			java.lang.reflect.Field f = Scene.class.getDeclaredField("defaultActorList");
			f.setAccessible(true);
			Object v = f.get(s);
			if (v instanceof List) {
				for (Object o : (List<?>) v) {
					if (o instanceof Actor && !list.contains(o)) {
						list.add((Actor) o);
					}
				}
			}
		} catch (Throwable ignored) {}
		return list;
	}

	/**
	 * Keeps only WorldTask actors, in the same order as allActors, which the sequence strategy
	 * relies on.
	 */
	private List<WorldTask> allTasks() {
		List<WorldTask> list = new ArrayList<WorldTask>();
		for (Actor a : allActors()) {
			if (a instanceof WorldTask) list.add((WorldTask) a);
		}
		return list;
	}

	private WorldTask findAvailableTask() {
		for (WorldTask t : allTasks()) {
			if (t.isAvailable()) return t;
		}
		return null;
	}

	/**
	 * Returns the first task with this name; a null name gives null.
	 */
	private WorldTask findTask(String taskName) {
		if (taskName == null) return null;
		for (WorldTask t : allTasks()) {
			if (taskName.equals(t.getName())) return t;
		}
		return null;
	}

	// ====== 访问器 ======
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
	/** 设置位置，并把它作为家位置 */
	public void setPosition(float x, float y, float z) {
		this.posX = x; this.posY = y; this.posZ = z;
		this.homeX = x; this.homeZ = z;
	}
	/** 瞬移到指定位置（不改家位置） */
	public void moveTo(float x, float z) { this.posX = x; this.posZ = z; }
	public float getHomeX() { return homeX; }
	public float getHomeZ() { return homeZ; }
	public boolean isUseLLM() { return useLLM; }
	public void setUseLLM(boolean useLLM) { this.useLLM = useLLM; }

	/** 返回当前状态的快照 */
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
