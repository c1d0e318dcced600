/*
 * Runs an agent that repeatedly picks an available WorldTask from its scene, walks to it on the
 * X/Z plane, claims it, works on it through a language model or a timed simulation, then holds the
 * outcome and walks back home. realDoAction is called once per frame and moves the agent through
 * its states; only the completion callbacks leave the thinking state. The frame loop and the chat
 * callbacks share volatile fields such as agentState, bubble and currentRequest. Callbacks are
 * matched to the agent's own request by identity, so other requests on a shared ChatService are
 * ignored.
 */
package telbedor.lang.stage.actors;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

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
 * AI Agent：在场景中认领任务、移动到任务处并执行，完成后返回自己的位置。
 *
 */
public class WorldAgent7 extends AbstractThingTaskActor<String, String> implements ChatListener{
	/**
	 * The agent cycles idle, moving, thinking, done or blocked, returning, idle; moving and
	 * returning are entered only while moveSpeed is above zero.
	 */
	public static final String ST_IDLE = "idle";
	public static final String ST_THINKING = "thinking";
	public static final String ST_DONE = "done";
	public static final String ST_BLOCKED = "blocked";
	public static final String ST_MOVING = "moving";      // 正在跑向任务
	public static final String ST_RETURNING = "returning"; // 跑回自己的位置

	/**
	 * Volatile so that writes made by chat callbacks on another thread are seen by the next frame.
	 */
	private volatile String agentState = ST_IDLE;
	private volatile String intent;
	private volatile String bubble = "";
	private volatile String lastResult;
	private volatile String lastError;
	private volatile String claimedTaskName;
	/**
	 * Counts frames spent thinking; claimAndStart resets it to zero for each claimed task.
	 */
	private volatile int thinkFrames;
	private volatile long thinkStartTime;

	// done/blocked 状态保持帧计数：到 0 才清回 idle
	private volatile int stateHoldFrames = 0;
	/**
	 * Used only when useLLM is false; a positive simulatedThinkMillis attribute overrides the
	 * default.
	 */
	private long simulatedThinkMillis = 3000L;
	private boolean useLLM = true;

	private ChatService chatService;
	private volatile ChatRequest currentRequest;
	/**
	 * Also serves as its own lock, and is emptied before each new request so output from one task
	 * never carries into the next.
	 */
	private final StringBuilder streamBuffer = new StringBuilder();
	/**
	 * Movement changes only posX and posZ; posY changes only through setPosition.
	 */
	private float posX, posY, posZ;
	private int completedCount = 0;

	// --- 移动 / 返回 ---
	private float homeX, homeZ;                 // 自己集合点的位置（执行完跑回来）
	/**
	 * Set to the task position when heading out and to the home position when returning.
	 */
	private volatile float targetX, targetZ;
	private float moveSpeed = 3f;               // 米/秒；<=0 表示不移动（瞬移模式）
	private volatile String headingToTask;      // 当前前往的任务名
	private String claimStrategy = "sequence";   // "sequence"（默认，按场景中任务顺序）/ "nearest"（离自己最近优先）
	// 任务失败后的冷却：任务名 → 失败时间戳；冷却内不再尝试认领，避免反复纠缠同一个任务
	private final Map<String, Long> failedTasks = new ConcurrentHashMap<String, Long>();
	/**
	 * A failed task is skipped for this many milliseconds; a positive claimCooldownMillis
	 * attribute overrides it.
	 */
	private long claimCooldownMillis = 3000L;

	/**
	 * When null, or when no Thing exists at this path, tasks fall back to the inherited start
	 * method.
	 */
	private String personPath;
	private volatile ChatAgent currentChatAgent;

	/**
	 * A null name leaves name as the superclass set it.
	 */
	public WorldAgent7(Thing self, Scene scene) {
		this(null, self, scene, null);
	}

	private long sensorIntervalMillis = 400L;   // 每 400ms 感知一次，不要每帧都去扫描别人
	private long lastSensorTime = 0L;
	/**
	 * Static, so across all instances at most one agent runs onProximity at a time.
	 */
	private static final ReentrantLock SENSOR_LOCK = new ReentrantLock();

	/** 感知器：按节流间隔触发场景的 onProximity 动作，返回值作为气泡显示 */
	protected void runSensor() {
		// lastSensorTime is updated before the scene and lock checks, so a missing scene or a busy
		// lock still waits a full interval before the next try.
		long now = System.currentTimeMillis();
		if (now - lastSensorTime < sensorIntervalMillis) {
			return;
		}
		lastSensorTime = now;

		Scene sc = getScene();
		if (sc == null || sc.getThing() == null) {
			return;
		}
		// tryLock skips this round rather than stalling the frame while another agent holds the
		// lock.
		if (!SENSOR_LOCK.tryLock()) {
			return;
		}
		try {
			ActionContext ac = new ActionContext();
			// The arguments are passed as alternating name and value pairs.
			Object r = sc.getThing().doAction("onProximity", ac, new Object[]{
				"agentBody", this,
				"agentName", getName(),
				"x", Float.valueOf(posX),
				"z", Float.valueOf(posZ)
			});	
			if (r != null) {
				String msg = String.valueOf(r);
				// A 75-character reply is cut to its first 60 characters plus an ellipsis; an
				// empty reply leaves the bubble unchanged.
				if (msg.length() > 0) {
					// 存入气泡，由 getBubble() 取走显示
					this.bubble = msg.length() > 60 ? (msg.substring(0, 60) + "…") : msg;
				}
			}
		} catch (Throwable e) {
			// The error is recorded rather than rethrown, so one bad sensor call does not stop the
			// frame loop.
			lastError = "感知异常：" + e.getClass().getSimpleName() + ": " + e.getMessage();
		} finally {
			SENSOR_LOCK.unlock();
		}
	}

	public WorldAgent7(String name, Thing self, Scene scene) {
		this(name, self, scene, null);
	}

	/** 人物与 AI 分离的构造：self 仍是 Agent actor 自身，personPath 指向真正写 aichat 数据的 Person Thing */
	public WorldAgent7(String name, Thing self, Scene scene, String personPath) {
		super(scene, self);
		this.personPath = personPath;
		// An empty name is ignored in the same way as null.
		if (name != null && name.length() > 0) {
			this.name = name;
		}
		selfControlStatus = true;
		this.posX = self.getFloat("posX", 0f);
		this.posY = self.getFloat("posY", 0f);
		this.posZ = self.getFloat("posZ", 0f);
		int sim = self.getInt("simulatedThinkMillis", 0);
		if (sim > 0) {
			this.simulatedThinkMillis = sim;
		}
		// Only the value "false", in any case, turns the model off; any other non-empty value such
		// as "no" turns it on.
		String m = self.getString("useLLM");
		if (m != null && m.length() > 0) {
			this.useLLM = !"false".equalsIgnoreCase(m);
		}
		// The stateHoldFrames attribute sets stateHold, the reload value, not the live countdown
		// field of the same name.
		int hold = self.getInt("stateHoldFrames", 0);
		if (hold > 0) {
			this.stateHold = hold;
		}
		// The starting position becomes home, the point the agent walks back to after each task.
		this.homeX = this.posX;
		this.homeZ = this.posZ;
		float sp = self.getFloat("moveSpeed", 0f);
		if (sp > 0) {
			this.moveSpeed = sp;
		}
		String cs = self.getString("claimStrategy");
		if (cs != null && cs.length() > 0) {
			this.claimStrategy = cs;
		}
		int cd = self.getInt("claimCooldownMillis", 0);
		if (cd > 0) {
			this.claimCooldownMillis = cd;
		}
	}

	/**
	 * Non-positive values are ignored and leave the current speed unchanged.
	 */
	public void setMoveSpeed(float v) {
		if (v > 0) {
			moveSpeed = v;
		}
	}

	public void setClaimStrategy(String s) {
		if (s != null && s.length() > 0) {
			this.claimStrategy = s;
		}
	}

	public String getClaimStrategy() {
		return claimStrategy;
	}

	/**
	 * Copied into stateHoldFrames each time a task finishes.
	 */
	private int stateHold = 20;  // done/blocked 状态保持帧数

	/**
	 * States are checked in a fixed order: moving, returning, thinking, done or blocked, and
	 * finally idle, which looks for a new task.
	 */
	@Override
	public Object realDoAction(float delta) {
		runSensor();   // 空间感知 
		// 移动中：朝目标走，到了才开始/结束任务
		if (ST_MOVING.equals(agentState)) {
			return doMoving(delta);
		}

		// 返回集合点
		if (ST_RETURNING.equals(agentState)) {
			return doReturning(delta);
		}

		// 思考中：只更新气泡（帧数或流式气泡）
		if (ST_THINKING.equals(agentState)) {
			// For example, after 2500 ms the counter text shows 2.5s.
			thinkFrames++;
			long elapsed = System.currentTimeMillis() - thinkStartTime;
			String partial = getBubble();
			// Keep text that callbacks wrote, such as streamed output. The frame counter only
			// replaces an empty bubble, the claim notice or an earlier counter.
			if (partial != null && !partial.isEmpty() && !partial.startsWith("思考中") && !partial.startsWith("认领：")) {
				bubble = partial;
			} else {
				bubble = "思考中… 第 " + thinkFrames + " 帧 / 已 " + (elapsed / 1000.0) + "s";
			}
			return null;
		}

		// done/blocked：保持气泡若干帧，然后跑回集合点
		if (ST_DONE.equals(agentState) || ST_BLOCKED.equals(agentState)) {
			// With stateHold at 20, the bubble stays for 20 frames and the switch happens on the
			// 21st.
			if (stateHoldFrames > 0) {
				stateHoldFrames--;
				return null;
			}
			intent = null;
			// An agent already within 0.3 of home goes straight to idle without a returning phase.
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

		// 空闲/刚返回到集合点：按认领策略找可用任务
		WorldTask task = pickTaskForClaim();
		// In the moving branch the task is not claimed yet; it may be taken by another agent
		// before arrival.
		if (task != null) {
			if (moveSpeed <= 0) {
				// 瞬移模式
				claimAndStart(task);
			} else {
				// 不立即认领；走到任务旁再 claim，避免被远处任务"占住"
				headingToTask = task.getName();
				// The target is copied once, so a task that moves afterwards is not followed.
				targetX = task.getPosX();
				targetZ = task.getPosZ();
				intent = task.getContent();
				bubble = "前往：" + intent;
				agentState = ST_MOVING;
			}
		} else if (bubble == null || bubble.isEmpty() || (ST_IDLE.equals(agentState) && intent == null)) {
			// Runs only when no task was picked, so the idle text never replaces a heading or
			// claim notice.
			bubble = "（空闲，等待任务）";
		}
		return null;
	}

	/** 朝目标走，到了就认领任务并开始执行 */
	private Object doMoving(float delta) {
		// delta is in milliseconds; at speed 3 and delta 16 the step is 0.048 metres.
		float step = moveSpeed * (delta / 1000f);
		float dx = targetX - posX;
		float dz = targetZ - posZ;
		float d = (float) Math.sqrt(dx * dx + dz * dz);
		// Arrival below 0.35 also keeps d from being zero in the division further down.
		if (d <= step || d < 0.35f) {
			// 到达目标：认领任务并开始（如果还能认到）
			WorldTask t = findTask(headingToTask);
			headingToTask = null;
			if (t != null && claimAndStart(t)) {
				posX = targetX;
				posZ = targetZ;
				return null;
			}

			// 认领失败（已被别人抢走 / 任务没了）：退离任务点 ~1.4 米，避免重复撞
			float backDist = 1.4f;
			// The agent is placed 1.4 metres from the task toward home; with home at (0,0) and the
			// target at (3,4) it lands at (2.16,2.88).
			float hx = homeX - targetX;
			float hz = homeZ - targetZ;
			float hd = (float) Math.sqrt(hx * hx + hz * hz);
			if (hd > 0.01f) {
				posX = targetX + (hx / hd) * backDist;
				posZ = targetZ + (hz / hd) * backDist;
			} else {
				// When home coincides with the task, there is no direction toward home, so the
				// agent steps along positive X instead.
				posX = targetX + backDist;
				posZ = targetZ;
			}
			// 失败任务记入冷却，下次 pickTaskForClaim 选择其他。
			if (t != null) {
				// Only recorded when the task still exists; a vanished task has no name to cool
				// down.
				failedTasks.put(t.getName(), System.currentTimeMillis());
			}
			agentState = ST_IDLE;
			intent = null;
			bubble = "晚了一步，换一张";
			return null;
		}
		// The unit direction times step moves exactly one step toward the target.
		posX += (dx / d) * step;
		posZ += (dz / d) * step;
	
		bubble = "跑向任务… 剩余 " + String.format("%.1f", d);
		return null;
	}

	/** 朝自己集合点走 */
	private Object doReturning(float delta) {
		float step = moveSpeed * (delta / 1000f);
		float dx = homeX - posX;
		float dz = homeZ - posZ;
		float d = (float) Math.sqrt(dx * dx + dz * dz);
		// The arrival threshold here is 0.2, tighter than the 0.35 used when reaching a task.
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

	/** 认领并开始执行（瞬移/到达后共用）。认领失败返回 false，调用方需要后退。 */
	private boolean claimAndStart(WorldTask task) {
		// A refused claim changes no state, leaving the caller to back off.
		if (!task.claim(name)) return false;
		// A successful claim lifts any earlier cooldown on the same task.
		failedTasks.remove(task.getName());   // 认领成功清掉冷却
		claimedTaskName = task.getName();
		intent = task.getContent();
		bubble = "认领：" + intent;
		thinkFrames = 0;
		thinkStartTime = System.currentTimeMillis();
		// The agent leaves thinking only through onFinishedSuccess or onFinishedError.
		agentState = ST_THINKING;
		startByChatAgent(task.getContent());
		return true;
	}

	/**
	 * 开始执行任务：
	 * 1. 没有 personPath 指向的 Person 时，走 start(content)；
	 * 2. 否则取该 Person 的 ChatAgent，把自己注册为其 ChatService 的监听器，
	 *    再调 ChatAgent.request(text) 发起对话，结果经监听回调收尾。
	 */
	private void startByChatAgent(String content) {
		// Cleared even on the fallback path, so streamed text from the previous task never shows.
		synchronized (streamBuffer) {
			streamBuffer.setLength(0);
		}
		try {
			Thing person = personPath == null ? null : World.getInstance().getThing(personPath);
			if (person == null) {
				start(content);
				return;
			}
			ChatAgent ca = ChatAgent.getChatAgent(person);
		
			if (ca == null || ca.getChatService() == null) {
				onFinishedError("拿不到 ChatAgent 或 ChatService");
				return;
			}
			// A Person already in a conversation turns this task into a failure instead of queuing
			// it.
			if (ca.isChatting()) {
				onFinishedError("它上一个任务还没做完");
				return;
			}
			// Kept so that onStreamRequestFinished can read the final assistant message.
			currentChatAgent = ca;
			// The ChatAgent's request is this agent's own request; callbacks of other requests on
			// the shared service are ignored.
			currentRequest = ca.getChatRequest();
			// The listener is registered before the request starts, so callbacks fired during the
			// request reach this agent.
			ca.getChatService().addChatListener(this);
			ca.request(content);
		} catch (Throwable e) {
			// Any failure while starting marks the claimed task as failed.
			onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/**
	 * 选要认领的任务：available 且不在失败冷却中的。
	 * 
	 * <ul>
	 *   <li><b>sequence</b>（默认）：按 Scene 中的顺序，第一个可用即为目标。每个成员起点一样时它们会选同样的目标。</li>
	 *   <li><b>nearest</b>：按欧氏距离选最近，不同起点的成员天然分开。</li>
	 * </ul>
	 */
	private WorldTask pickTaskForClaim() {
		long now = System.currentTimeMillis();
		// 清掉过期的冷却条目，避免 map 无界增长
		if (failedTasks.size() > 8) {
			// Pruning starts only above 8 entries and drops entries older than four cooldowns,
			// which is 12000 ms with the default.
			failedTasks.entrySet().removeIf(e -> now - e.getValue() > claimCooldownMillis * 4);
		}
		// Any strategy value other than exactly "nearest" uses sequence order.
		if ("nearest".equals(claimStrategy)) {
			WorldTask best = null;
			float bestD = Float.MAX_VALUE;
			for (WorldTask t : allTasks()) {
				if (!t.isAvailable()) continue;
				if (isCoolingDown(t.getName(), now)) continue;
				float d = dist(posX, posZ, t.getPosX(), t.getPosZ());
				// The strict comparison keeps the earlier task when two are equally near.
				if (d < bestD) {
					bestD = d;
					best = t;
				}
			}
			return best;
		}
		for (WorldTask t : allTasks()) {
			if (!t.isAvailable()) continue;
			if (isCoolingDown(t.getName(), now)) continue;
			return t;
		}
		return null;
	}

	/**
	 * For example, a task that failed at time 1000 is still cooling at 3500 with a 3000 ms
	 * cooldown, since 2500 is less than 3000.
	 */
	private boolean isCoolingDown(String taskName, long now) {
		if (taskName == null) return false;
		Long t = failedTasks.get(taskName);
		return t != null && (now - t) < claimCooldownMillis;
	}

	/**
	 * Distance on the X/Z plane only; height is ignored.
	 */
	private static float dist(float x1, float z1, float x2, float z2) {
		float dx = x1 - x2;
		float dz = z1 - z2;
		return (float) Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Chooses between the language model and the simulation by the current useLLM flag.
	 */
	@Override
	protected String execute() throws Throwable {
		if (useLLM) {
			return executeByLLM();
		}
		return executeSimulated();
	}

	private String executeSimulated() throws Throwable {
		try {
			// The sleep blocks whichever thread calls execute for the whole simulated duration.
			Thread.sleep(simulatedThinkMillis);
			String r = "已处理：「" + getParams() + "」";
			onFinishedSuccess(r);
			return r;
		} catch (Throwable e) {
			onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage());
			throw e;
		}
	}

	private String executeByLLM() throws Throwable {
		try {
			ChatService svc = getOrCreateChatService();
			if (svc == null) {
				// Reports the creation error when one was recorded, so the real cause shows in the
				// bubble.
				String msg = lastError != null && lastError.startsWith("创建 ChatService 失败") ? lastError : "没有可用的 ChatService";
				onFinishedError(msg);
			
				return null;
			}
			// The prompt is one system instruction plus the task parameters as the user message.
			ChatRequest req = new ChatRequest(new ArrayList<ChatMessage>());
			req.addMessage(ChatMessage.newSystemMessage("你正在一个虚拟世界里工作。请简洁地完成交给你的任务，直接给出结果，不要客套。"));
			req.addMessage(ChatMessage.newUserMessage(makePrompt(getParams())));
			req.setChatService(svc);
			synchronized (streamBuffer) {
				streamBuffer.setLength(0);
			}
			// Set before the stream starts so that the first callbacks already match the request.
			currentRequest = req;
			// Returns null; the result arrives later through onStreamRequestFinished.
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
	 * The second check inside the lock stops two threads from each creating a service.
	 */
	private ChatService getOrCreateChatService() {
		if (chatService != null) return chatService;
		synchronized (this) {
			if (chatService != null) return chatService;
			try {
				ActionContext ac = getScene() != null ? getScene().getActionContext() : new ActionContext();
				// If this Thing is missing or create returns something other than a ChatService,
				// null is returned and the caller reports the failure.
				Thing def = World.getInstance().getThing("_local.telbedor.config.DefaultChatService/@Default/@DeepSeek-default");
				if (def != null) {
					Object o = def.doAction("create", ac);
					if (o instanceof ChatService) {
						chatService = (ChatService) o;
						// The listener is added once, when the service is created.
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
	 * Completes the claimed task by name, starts the done hold, and clears currentRequest so later
	 * callbacks for the same request are ignored.
	 */
	private void onFinishedSuccess(String result) {
		this.result = result;
		this.lastResult = result;
		completedCount++;
		WorldTask t = findTask(claimedTaskName);
		if (t != null) t.complete(result);
		agentState = ST_DONE;
		stateHoldFrames = stateHold;
		bubble = "完成：" + (result == null ? "" : (result.length() > 40 ? result.substring(0, 40) + "…" : result));
		intent = null;
		claimedTaskName = null;
		currentRequest = null;
		// Success sets the inherited status to 2; onFinishedError sets it to 3.
		status = 2;
	}

	/**
	 * Unlike success, this keeps intent and does not count toward completedCount.
	 */
	private void onFinishedError(String msg) {
		lastError = msg;
		WorldTask t = findTask(claimedTaskName);
		if (t != null) t.fail(msg);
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

	@Override
	public void onResult(ChatService chatService, ChatRequest request, ChatResponse response) {
		// Identity comparison drops results of requests this agent did not start, or that already
		// finished.
		if (request != currentRequest) return;
		String content = null;
		try {
			content = response == null ? null : response.getContent();
		} catch (Throwable e) {
		}
		// A missing or unreadable reply still completes the task, with a placeholder text.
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
				// For a 100-character buffer the bubble shows an ellipsis plus the last 60
				// characters, with newlines turned into spaces.
				String tail = all.length() > 60 ? "…" + all.substring(all.length() - 60) : all;
				bubble = "生成中：" + tail.replace('\n', ' ');
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void onStreamRequestFinished(ChatService chatService, ChatRequest request) {
		// 只在思考中且是自己的请求时收尾，否则直接丢弃
		if (!ST_THINKING.equals(agentState) || request != currentRequest) {
			return;
		}
		
		// A final message taken from the ChatAgent request is preferred over the raw streamed
		// text.
		String full = null;
		// 优先从 ChatAgent 的请求里取最后一条 assistant 消息
		ChatAgent ca = currentChatAgent;
		if (ca != null && ca.getChatRequest() != null && ca.getChatRequest().getMessages() != null) {
			List<ChatMessage> msgs = ca.getChatRequest().getMessages();
			// Scans backwards, so the most recent non-empty assistant message wins.
			for (int i = msgs.size() - 1; i >= 0; i--) {
				ChatMessage m = msgs.get(i);
				if ("assistant".equals(m.getRole()) && m.getContent() != null && m.getContent().length() > 0) {
					full = m.getContent();
					break;
				}
			}
		}
		if (full == null) {
			synchronized (streamBuffer) {
				full = streamBuffer.toString();
			}
		}
		// Empty output still counts as success, with a placeholder text.
		if (full.length() == 0) full = "（无输出）";
		onFinishedSuccess(full);
		// onFinishedSuccess has cleared currentRequest, so a repeated finish callback for the same
		// request falls through the guard above.
		currentChatAgent = null;
	}

	@Override
	public void onException(ChatService chatService, ChatRequest request, Exception e) {
		// A null exception is reported with a generic message.
		if (request != currentRequest) return;
		onFinishedError(e == null ? "未知异常" : e.getClass().getSimpleName() + ": " + e.getMessage());
	}

	@Override
	public void onError(ChatService chatService, ChatRequest request, ChatResponseError error) {
		// Server errors carry their message when one is available; otherwise only the generic text
		// is used.
		if (request != currentRequest) return;
		String msg = "服务端错误";
		try {
			if (error != null && error.getMessage() != null) {
				msg = msg + ": " + error.getMessage();
			}
		} catch (Throwable e) {
		}
		onFinishedError(msg);
	}

	@Override
	public boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response) {
		// Returning true lets every tool call run without confirmation.
		return true; // 自动调用工具
	}

	@Override
	public void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response, ToolCall toolCall, ChatMessage toolMessage) {
		try {
			// Only the tool name is shown; the call's outcome does not change the state.
			String nm = toolCall == null || toolCall.getFunction() == null ? "工具" : String.valueOf(toolCall.getFunction().getName());
			bubble = "调用工具：" + nm;
		} catch (Throwable e) {
		}
	}

	// --- 从 Scene 找其他 Actor ---

	private List<Actor> allActors() {
		// Combines the scene's public actor list with its private defaultActorList read by
		// reflection; if reflection fails, only the public list is returned.
		List<Actor> list = new ArrayList<Actor>();
		Scene s = getScene();
		if (s == null) return list;
		list.addAll(s.getActorList());
		try {
			Field f = Scene.class.getDeclaredField("defaultActorList");
			f.setAccessible(true);
			Object v = f.get(s);
			if (v instanceof List) {
				for (Object o : (List<?>) v) {
					// Actors present in both lists, compared with equals, are added only once.
					if (o instanceof Actor && !list.contains(o)) list.add((Actor) o);
				}
			}
		} catch (Throwable e) {
		}
		return list;
	}

	/**
	 * Keeps the order of allActors, which is the order the sequence strategy follows.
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
	 * Returns the first task with this name, or null when the name is null or no task matches.
	 */
	private WorldTask findTask(String taskName) {
		if (taskName == null) return null;
		for (WorldTask t : allTasks()) {
			if (taskName.equals(t.getName())) return t;
		}
		return null;
	}

	// --- 可视化辅助 ---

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
	 * Also moves home, so the agent returns to the new point after later tasks.
	 */
	public void setPosition(float x, float y, float z) { posX = x; posY = y; posZ = z; homeX = x; homeZ = z; }
	/**
	 * Home is left unchanged, so the agent still walks back to its old home.
	 */
	public void moveTo(float x, float z) { posX = x; posZ = z; }
	public float getHomeX() { return homeX; }
	public float getHomeZ() { return homeZ; }
	public boolean isUseLLM() { return useLLM; }
	public void setUseLLM(boolean v) { this.useLLM = v; }

	/**
	 * Builds a new map on each call, in insertion order, as a snapshot for display.
	 */
	public Map<String, Object> getStateMap() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", name);
		m.put("kind", "agent");
		m.put("pos", new float[]{posX, posY, posZ});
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
