/*
 * Drives a scene actor through a per-frame state machine: idle agents pick a task, walk to it,
 * claim it, "think" on it, hold a done or blocked state, then walk back to their spawn point.
 * Thinking runs through a configured ChatAgent, a streaming ChatService request, or a timed sleep,
 * and ends in onFinishedSuccess or onFinishedError, which write back to the claimed task and reset
 * the shared fields. Chat callbacks act only when their request is the same object as
 * currentRequest, so replies for other requests on a shared service are ignored. Tasks that could
 * not be claimed are skipped for a cooldown period.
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
 * 员工（Agent）—— AgentWorld demo 的"核心执行者"。
 * 
 * <p>语义：从场景中认领任务（params=任务描述 content），然后开始"思考"——
 * 可以通过 ChatAgent 或 LLM 的流式接口得到结果，也可以使用不调用 LLM 的模拟执行。
 * 思考完成时，把结果写入 {@link #result}，并改变 {@link #agentState}。</p>
 */
public class WorldAgent4 extends AbstractThingTaskActor<String, String>  implements ChatListener {
	/** 状态：待命 */
	public static final String ST_IDLE = "idle";
	/** 状态：思考中 */
	public static final String ST_THINKING = "thinking";
	/** 状态：已完成 */
	public static final String ST_DONE = "done";
	/** 状态：执行失败 */
	public static final String ST_BLOCKED = "blocked";
	/** 状态：正在前往任务点 */
	public static final String ST_MOVING = "moving";
	/** 状态：从任务点回归本位 */
	public static final String ST_RETURNING = "returning";

	// ===== 公共可见状态 =====
	/** 当前状态：idle / thinking / done / blocked / moving / returning */
	private volatile String agentState = ST_IDLE;
	/** 当前意图：从领到的任务中抽出来的"意图摘要" */
	private volatile String intent;
	/** 台词气泡：当前该说什么（思考中计数、流式片段、完成摘要、错误信息） */
	private volatile String bubble = "";
	/** 最近一次完成的结果（完整，不截断） */
	private volatile String lastResult;
	/** 最近一次失败的错误信息 */
	private volatile String lastError;
	/** 当前认领的任务名 */
	private volatile String claimedTaskName;

	/** 思考已持续的帧数 */
	private volatile int thinkFrames;
	/** 思考开始的系统毫秒时间 */
	private volatile long thinkStartTime;
	/** 完成或失败后还要保持几帧 done/blocked 状态，再切回 idle */
	private volatile int stateHoldFrames = 0;
	/** 模拟思考的时长（毫秒） */
	private long simulatedThinkMillis = 3000;

	// ===== 真实 LLM 流式 =====
	/** 是否启用真实 LLM 流式 */
	private boolean useLLM = true;
	/** 真实 LLM 服务（懒加载） */
	private ChatService chatService;
	/** 当前正在执行的 LLM 请求 */
	private volatile ChatRequest currentRequest;
	/** 流式累积的全量内容 */
	private final StringBuilder streamBuffer = new StringBuilder();

	// ===== 位置 =====
	/** 演员世界坐标 */
	private float posX, posY, posZ;
	/** 累计完成的任务数 */
	private int completedCount = 0;

	// ===== 工位与移动 =====
	/** 工位原点（即 spawn 时的位置；归位目标点） */
	private float homeX, homeZ;
	/** 目标点（moving 时终点；归位时也是 home） */
	private volatile float targetX, targetZ;
	/** 移动速度：世界单位/秒 */
	private float moveSpeed = 3.0f;
	/** 正在跑去的任务名（到达时用于认领） */
	private volatile String headingToTask;

	/** 任务选择策略：nearest=就近，sequence=按注册顺序（默认） */
	private String claimStrategy = "sequence";
	/** 认领失败或任务失败过的临时冷却表（taskName → 失败时刻），cooldown 毫秒内不再尝试 */
	private final Map<String, Long> failedTasks = new ConcurrentHashMap<String, Long>();
	/** 冷却时长（毫秒） */
	private long claimCooldownMillis = 3000;

	/** 关联的 Person/ChatAgent 路径（可选）：配置后任务交给该 ChatAgent 处理 */
	private String personPath;
	/** 正在执行的 ChatAgent 引用（用于判断完成时机 & 从 request 取最终回复） */
	private volatile ChatAgent currentChatAgent;

	public WorldAgent4(Thing self, Scene scene) {
		this(null, self, scene, null);
	}

	public WorldAgent4(String agentName, Thing self, Scene scene) {
		this(agentName, self, scene, null);
	}

	/**
	 * Both shorter constructors delegate here. Each optional setting read from the thing overrides
	 * its default only when present and positive or non-empty, because the getters return 0 or
	 * null when a value is missing.
	 */
	public WorldAgent4(String agentName, Thing self, Scene scene, String personPath) {
		super(scene, self);
		this.personPath = personPath;
		if(agentName != null && agentName.length() > 0){
			this.name = agentName;
		}
		this.selfControlStatus = true;

		posX = self.getFloat("posX", 0);
		posY = self.getFloat("posY", 0);
		posZ = self.getFloat("posZ", 0);

		int sim = self.getInt("simulatedThinkMillis", 0);
		if(sim > 0){
			simulatedThinkMillis = sim;
		}

		String m = self.getString("useLLM");
		if(m != null && m.length() > 0){
			// Any non-empty value other than "false", in any letter case, turns the LLM path on.
			useLLM = !"false".equalsIgnoreCase(m);
		}
		int hold = self.getInt("stateHoldFrames", 0);
		if(hold > 0){
			// The stateHold field is declared further down, but its initializer of 20 runs before
			// this constructor body, so a configured value is not overwritten.
			stateHold = hold;
		}

		// 工位：spawn 点即 home
		homeX = posX;
		homeZ = posZ;
		float sp = self.getFloat("moveSpeed", 0);
		if(sp > 0){
			moveSpeed = sp;
		}
		String cs = self.getString("claimStrategy");
		if(cs != null && cs.length() > 0){
			claimStrategy = cs;
		}
		int cd = self.getInt("claimCooldownMillis", 0);
		if(cd > 0){
			claimCooldownMillis = cd;
		}
	}

	/** 运行时调节移动速度（世界单位/秒） */
	public void setMoveSpeed(float v) {
		if(v > 0) moveSpeed = v;
	}

	/** 运行时切换任务选择策略：nearest / sequence */
	public void setClaimStrategy(String s) {
		if(s != null && s.length() > 0) claimStrategy = s;
	}

	public String getClaimStrategy() {
		return claimStrategy;
	}

	/** 完成或失败后保持状态的帧数 */
	private int stateHold = 20;

	/**
	 * Called once per frame. The agent's state selects the branch, and each branch returns null.
	 */
	@Override
	public Object realDoAction(float delta) {
		// 移动 / 归位：物理持续推进
		if(ST_MOVING.equals(agentState)) {
			return doMoving(delta);
		}
		if(ST_RETURNING.equals(agentState)) {
			return doReturning(delta);
		}

		if(ST_THINKING.equals(agentState)){
			thinkFrames++;
			long elapsed = System.currentTimeMillis() - thinkStartTime;
			String partial = getBubble();
			// The frame counter is written only while the bubble is empty or still shows the claim
			// text or the counter. Streamed text or a tool note stays visible.
			if(partial == null || partial.isEmpty() || partial.startsWith("思考中") || partial.startsWith("认领：")){
				// For example, frame 5 reached 2500 ms after the claim shows "思考中… 第 5 帧 / 已
				// 2.5s".
				bubble = "思考中… 第 " + thinkFrames + " 帧 / 已 " + (elapsed / 1000.0) + "s";
			}else{
				bubble = partial;
			}
			return null;
		}

		if(ST_DONE.equals(agentState) || ST_BLOCKED.equals(agentState)){
			// Done or blocked stays visible for stateHoldFrames frames, which are counted down one
			// per frame before the agent goes home or back to idle.
			if(stateHoldFrames > 0){
				stateHoldFrames--;
				return null;
			}
			intent = null;
			// 完成后如果配置了移动速度且不在工位，往工位走；否则回 idle
			if(moveSpeed > 0 && dist(posX, posZ, homeX, homeZ) > 0.3f) {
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

		// 空闲：有可领任务 → 有移动速度就先跑过去，没有就原地认领
		WorldTask task = pickTaskForClaim();
		if(task != null){
			if(moveSpeed <= 0) {
				claimAndStart(task);
			} else {
				headingToTask = task.getName();
				targetX = task.getPosX();
				targetZ = task.getPosZ();
				intent = task.getContent();
				bubble = "前往：" + intent;
				agentState = ST_MOVING;
			}
			return null;
		}

		// 真的空闲：最近没有可接任务
		if(bubble == null || bubble.isEmpty() || (ST_IDLE.equals(agentState) && intent == null)){
			bubble = "（空闲，等待任务）";
		}
		return null;
	}

	/** 移动中：向 targetX/targetZ 推进；到达后认领当前记住的任务 */
	private Object doMoving(float delta) {
		float step = moveSpeed * delta / 1000f;
		float dx = targetX - posX;
		float dz = targetZ - posZ;
		float d = (float)Math.sqrt(dx * dx + dz * dz);
		if(d <= step || d < 0.35f) {
			// 到达
			WorldTask t = findTask(headingToTask);
			headingToTask = null;
			// On a successful claim the agent snaps exactly onto the task point.
			if(t != null && claimAndStart(t)) {
				posX = targetX; posZ = targetZ;
				return null;
			}
			// 没认领到（被人抢了 / 不可用）：朝工位方向挪开一点再 idle
			float backDist = 1.4f;
			float hx = homeX - targetX;
			float hz = homeZ - targetZ;
			float hd = (float)Math.sqrt(hx * hx + hz * hz);
			if(hd > 0.01f) {
				// The agent backs off 1.4 units along the line toward home. With the target at
				// (0,0) and home at (3,4), hd is 5 and the agent lands at (0.84, 1.12). When home
				// and target coincide, it steps along +X instead.
				posX = targetX + hx / hd * backDist;
				posZ = targetZ + hz / hd * backDist;
			} else {
				posX = targetX + backDist;
				posZ = targetZ;
			}
			// 标记失败冷却：同一个任务短时间不再找
			if(t != null) failedTasks.put(t.getName(), System.currentTimeMillis());
			agentState = ST_IDLE;
			intent = null;
			bubble = "晚了一步，换一张";
			return null;
		}
		posX += dx / d * step;
		posZ += dz / d * step;
		bubble = "跑向任务… 剩余 " + String.format("%.1f", d);
		return null;
	}

	/** 归位中：向 home 推进 */
	private Object doReturning(float delta) {
		float step = moveSpeed * delta / 1000f;
		float dx = homeX - posX;
		float dz = homeZ - posZ;
		float d = (float)Math.sqrt(dx * dx + dz * dz);
		if(d <= step || d < 0.2f) {
			posX = homeX; posZ = homeZ;
			agentState = ST_IDLE;
			bubble = "";
			return null;
		}
		posX += dx / d * step;
		posZ += dz / d * step;
		return null;
	}

	/**
	 * 认领并启动。成功返回 true（已进入 thinking），失败或被抢返回 false。
	 * 这个方法既可在 realDoAction 中调用（无移动），也可在到达后调用（移动后）。
	 */
	private boolean claimAndStart(WorldTask task) {
		// The claim is decided by the task. When it refuses, nothing here changes and the caller
		// handles the fallback.
		if(!task.claim(name)){
			return false;
		}
		// A successful claim clears any earlier cooldown for this task name.
		failedTasks.remove(task.getName());
		claimedTaskName = task.getName();
		intent = task.getContent();
		bubble = "认领：" + intent;
		thinkFrames = 0;
		thinkStartTime = System.currentTimeMillis();
		// The state becomes thinking before work starts. If startByChatAgent fails immediately,
		// onFinishedError then overwrites the state with blocked instead of leaving it thinking.
		agentState = ST_THINKING;
		startByChatAgent(task.getContent());
		return true;
	}

	/**
	 * 经 ChatAgent 处理任务（若配了 personPath），Agent 只监听结果；
	 * 否则走自身的 start。
	 */
	private void startByChatAgent(String content) {
		synchronized(streamBuffer){ streamBuffer.setLength(0); }
		try {
			Thing person = (personPath == null) ? null
					: World.getInstance().getThing(personPath);
			if(person == null){
				// 降级：走自己的执行路径
				start(content);
				return;
			}
			ChatAgent ca = ChatAgent.getChatAgent(person);
			if(ca == null || ca.getChatService() == null){
				onFinishedError("拿不到 ChatAgent 或 ChatService");
				return;
			}
			// A ChatAgent that is already chatting is not queued. The task fails at once and the
			// agent goes blocked.
			if(ca.isChatting()){
				onFinishedError("它上一个任务还没做完");
				return;
			}
			this.currentChatAgent = ca;
			// ChatAgent 的请求就是自己的请求，共享服务上别的请求的回调都忽略
			this.currentRequest = ca.getChatRequest();
			ca.getChatService().addChatListener(this);
			ca.request(content);
		} catch(Throwable e){
			// Any throwable becomes a blocked state whose message is the exception's simple class
			// name plus its message.
			onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/** 找一个可领任务：按 claimStrategy 选，跳过失败冷却中的 */
	private WorldTask pickTaskForClaim() {
		long now = System.currentTimeMillis();
		// 顺手清过期冷却
		if(failedTasks.size() > 8) {
			// Pruning runs only once more than 8 entries exist, and removes entries older than
			// four cooldowns, 12000 ms with the default 3000. Entries still cooling down are kept.
			failedTasks.entrySet().removeIf(e -> now - e.getValue() > claimCooldownMillis * 4);
		}
		if("nearest".equals(claimStrategy)) {
			WorldTask best = null;
			float bestD = Float.MAX_VALUE;
			for(WorldTask t : allTasks()) {
				if(!t.isAvailable()) continue;
				if(isCoolingDown(t.getName(), now)) continue;
				float d = dist(posX, posZ, t.getPosX(), t.getPosZ());
				// The comparison is strict, so on equal distance the earlier task in allTasks
				// order wins.
				if(d < bestD) { bestD = d; best = t; }
			}
			return best;
		}
		// sequence（默认）：第一张没被占 + 不在冷却的
		for(WorldTask t : allTasks()) {
			if(!t.isAvailable()) continue;
			if(isCoolingDown(t.getName(), now)) continue;
			return t;
		}
		return null;
	}

	private boolean isCoolingDown(String taskName, long now) {
		if(taskName == null) return false;
		Long t = failedTasks.get(taskName);
		// Once exactly claimCooldownMillis has elapsed, the task is no longer cooling down.
		return t != null && (now - t) < claimCooldownMillis;
	}

	private static float dist(float x1, float z1, float x2, float z2) {
		float dx = x1 - x2, dz = z1 - z2;
		return (float)Math.sqrt(dx * dx + dz * dz);
	}

	@Override
	protected String execute() throws Throwable {
		if(useLLM){
			return executeByLLM();
		}else{
			return executeSimulated();
		}
	}

	/** 模拟思考：等待 simulatedThinkMillis 后返回 */
	private String executeSimulated() throws Throwable {
		try {
			Thread.sleep(simulatedThinkMillis);
			String r = "已处理：「" + getParams() + "」";
			onFinishedSuccess(r);
			return r;
		} catch(Throwable t) {
			onFinishedError(t.getClass().getSimpleName() + ": " + t.getMessage());
			throw t;
		}
	}

	/** 通过 ChatService 流式请求，由 onStreamResult 回调更新 bubble */
	private String executeByLLM() throws Throwable {
		try {
			ChatService svc = getOrCreateChatService();
			if(svc == null){
				// A failure recorded by getOrCreateChatService is reused as the message, so the
				// real cause is shown instead of the generic text.
				String msg = lastError != null && lastError.startsWith("创建 ChatService 失败") ? lastError : "没有可用的 ChatService";
				onFinishedError(msg);
				return null;
			}

			ChatRequest req = new ChatRequest(new ArrayList<ChatMessage>());
			req.addMessage(ChatMessage.newSystemMessage("你正在一个虚拟世界里工作。请简洁地完成交给你的任务，直接给出结果，不要客套。"));
			req.addMessage(ChatMessage.newUserMessage(makePrompt(getParams())));

			req.setChatService(svc);
			synchronized(streamBuffer){ streamBuffer.setLength(0); }
			// currentRequest is assigned before requestStream, so stream callbacks match. The null
			// return means the result arrives later through the listener methods.
			currentRequest = req;
			svc.requestStream(req);
			return null;
		} catch(Throwable t) {
			onFinishedError(t.getClass().getSimpleName() + ": " + t.getMessage());
			throw t;
		}
	}

	private String makePrompt(String task){
		return "任务：" + task;
	}

	/** 懒加载一个 ChatService 实例：从默认配置 create */
	private ChatService getOrCreateChatService() {
		if(chatService != null) return chatService;
		synchronized(this) {
			if(chatService != null) return chatService;
			try {
				ActionContext ac = getScene() != null ? getScene().getActionContext() : new ActionContext();
				// 使用默认的 ChatService 配置
				Thing def = World.getInstance().getThing("_local.telbedor.config.DefaultChatService/@Default/@DeepSeek-default");
				if(def != null) {
					Object o = def.doAction("create", ac);
					if(o instanceof ChatService) {
						chatService = (ChatService) o;
						chatService.addChatListener(this);
					}
				}
			} catch(Throwable t) {
				// On failure this returns null, and executeByLLM then reports this cause.
				lastError = "创建 ChatService 失败: " + t.getMessage();
			}
			return chatService;
		}
	}

	private void onFinishedSuccess(String result){
		this.result = result;
		lastResult = result;
		completedCount++;
		WorldTask t = findTask(claimedTaskName);
		if(t != null) t.complete(result);
		agentState = ST_DONE;
		stateHoldFrames = stateHold;
		// The bubble shows at most 40 characters of the result plus an ellipsis, while lastResult
		// keeps the full text.
		bubble = "完成：" + (result == null ? "" : (result.length() > 40 ? result.substring(0, 40) + "…" : result));
		intent = null;
		claimedTaskName = null;
		// Clearing currentRequest makes every later callback for the finished request fail the
		// identity check.
		currentRequest = null;
		status = 2;
	}

	private void onFinishedError(String msg){
		lastError = msg;
		WorldTask t = findTask(claimedTaskName);
		if(t != null) t.fail(msg);
		agentState = ST_BLOCKED;
		stateHoldFrames = stateHold;
		bubble = "失败：" + msg;
		claimedTaskName = null;
		currentRequest = null;
		status = 3;
	}

	// ============ TaskActor/Actor 接口方法 ============
	@Override
	public String getName() {
		return this.name;
	}

	// ============ ChatListener 实现 ============
	@Override
	public void onResult(ChatService chatService, ChatRequest request, ChatResponse response) {
		// The comparison is by reference, not equals. Only the exact request object this agent is
		// waiting on counts.
		if(request != currentRequest) return;
		// 非流式直接出成功
		String content = null;
		try {
			content = response == null ? null : response.getContent();
		} catch(Throwable t) {}
		if(content == null) content = "（无输出）";
		onFinishedSuccess(content);
	}

	@Override
	public void onStreamResult(ChatService chatService, ChatRequest request, ChatResponse response,
			boolean end) {
		if(request != currentRequest) return;
		try {
			String piece = response == null ? null : response.getContent();
			if(piece == null) return;
			synchronized(streamBuffer) {
				streamBuffer.append(piece);
				String all = streamBuffer.toString();
				// 气泡只显示尾部 60 字，避免过长
				String tail = all.length() > 60 ? "…" + all.substring(all.length() - 60) : all;
				bubble = "生成中：" + tail.replace('\n', ' ');
			}
		} catch(Throwable t) {}
	}

	@Override
	public void onStreamRequestFinished(ChatService chatService, ChatRequest request) {
		// 自己的请求完结：ChatAgent 模式从 ChatAgent.getChatRequest().messages 取最后一条 assistant 回复，否则用流式缓冲
		if(ST_THINKING.equals(agentState) && request == currentRequest) {
			String full = null;
			ChatAgent ca = currentChatAgent;
			if(ca != null && ca.getChatRequest() != null && ca.getChatRequest().getMessages() != null) {
				List<ChatMessage> msgs = ca.getChatRequest().getMessages();
				// Scans backward for the newest assistant message with non-empty content. Tool or
				// user messages after it are skipped.
				for(int i = msgs.size() - 1; i >= 0; i--) {
					ChatMessage m = msgs.get(i);
					if("assistant".equals(m.getRole()) && m.getContent() != null
							&& m.getContent().length() > 0) {
						full = m.getContent();
						break;
					}
				}
			}
			if(full == null){
				synchronized(streamBuffer){ full = streamBuffer.toString(); }
			}
			// An empty buffer still completes the task, using a placeholder text.
			if(full.length() == 0){
				full = "（无输出）";
			}
			onFinishedSuccess(full);
			currentChatAgent = null;
		}
	}

	@Override
	public void onException(ChatService chatService, ChatRequest request, Exception exception) {
		if(request != currentRequest) return;
		onFinishedError(exception == null ? "未知异常" : (exception.getClass().getSimpleName() + ": " + exception.getMessage()));
	}

	@Override
	public void onError(ChatService chatService, ChatRequest request, ChatResponseError error) {
		if(request != currentRequest) return;
		String msg = "服务端错误";
		try {
			// The server message is appended only when present. An error while reading it keeps
			// the plain text.
			if(error != null && error.getMessage() != null) msg += ": " + error.getMessage();
		} catch(Throwable t) {}
		onFinishedError(msg);
	}

	@Override
	public boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response) {
		// Returns true for every tool call without looking at it.
		return true;
	}

	@Override
	public void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response,
			ToolCall toolCall, ChatMessage toolMessage) {
		try {
			// Shows the called function's name. String.valueOf turns a null name into "null".
			String nm = (toolCall != null && toolCall.getFunction() != null) ? String.valueOf(toolCall.getFunction().getName()) : "工具";
			bubble = "调用工具：" + nm;
		} catch(Throwable t) {}
	}

	// ============ ============

	/** 获取场景中所有 Actor：常规 actorList + 通过反射读取的 defaultActorList */
	private List<Actor> allActors() {
		List<Actor> list = new ArrayList<Actor>();
		Scene s = getScene();
		if(s == null) return list;
		list.addAll(s.getActorList());
		try {
			// Reads Scene's private defaultActorList by reflection. The contains check skips
			// actors already in actorList. If reflection fails, the error is swallowed and only
			// actorList is returned.
			Field f = Scene.class.getDeclaredField("defaultActorList");
			f.setAccessible(true);
			Object v = f.get(s);
			if(v instanceof List){
				for(Object o : (List<?>)v){
					if(o instanceof Actor && !list.contains(o)) list.add((Actor)o);
				}
			}
		} catch(Throwable t){}
		return list;
	}

	/** 获取场景中所有的 WorldTask */
	private List<WorldTask> allTasks() {
		List<WorldTask> list = new ArrayList<WorldTask>();
		for(Actor a : allActors()) {
			if(a instanceof WorldTask) list.add((WorldTask) a);
		}
		return list;
	}

	/** 找一个可领任务 */
	private WorldTask findAvailableTask() {
		for(WorldTask t : allTasks()) {
			if(t.isAvailable()) return t;
		}
		return null;
	}

	/** 通过名字查 WorldTask */
	private WorldTask findTask(String taskName) {
		// A null name yields null. With duplicate names, the first match in allTasks order is
		// returned.
		if(taskName == null) return null;
		for(WorldTask t : allTasks()) {
			if(taskName.equals(t.getName())) return t;
		}
		return null;
	}

	// ===== getters =====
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
	 * setPosition also moves home, while moveTo moves only the current position and leaves home
	 * unchanged.
	 */
	public void setPosition(float x, float y, float z) { posX = x; posY = y; posZ = z; homeX = x; homeZ = z; }
	public void moveTo(float x, float z) { posX = x; posZ = z; }
	public float getHomeX() { return homeX; }
	public float getHomeZ() { return homeZ; }
	public boolean isUseLLM() { return useLLM; }
	public void setUseLLM(boolean useLLM) { this.useLLM = useLLM; }

	/** 状态的 Map 视图 */
	public Map<String, Object> getStateMap() {
		// LinkedHashMap keeps the keys in insertion order. pos is a new three-element array on
		// each call.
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
