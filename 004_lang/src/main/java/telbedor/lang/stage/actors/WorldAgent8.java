package telbedor.lang.stage.actors;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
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
 * Registered as a ChatListener on chat services so stream, result and error callbacks come back
 * here, where most of them drop any request that is not currentRequest.
 */
public class WorldAgent8 extends AbstractThingTaskActor<String, String> implements ChatListener {

	public static final String ST_IDLE = "idle";
	public static final String ST_THINKING = "thinking";
	public static final String ST_DONE = "done";
	public static final String ST_BLOCKED = "blocked";
	public static final String ST_MOVING = "moving";
	public static final String ST_RETURNING = "returning";
	public static final String ST_ROAMING = "roaming";

	/**
	 * Written both by the frame loop and by chat callbacks, so it and the other display fields are
	 * volatile.
	 */
	private volatile String agentState = ST_IDLE;
	private volatile String intent;
	private volatile String bubble = "";
	private volatile String performingLine = null;

	private volatile String lastResult;
	private volatile String lastError;
	private volatile String claimedTaskName;
	private volatile int thinkFrames;
	private volatile long thinkStartTime;
	/**
	 * A think is aborted when no progress has arrived for this long, 600000 ms by default; 0 turns
	 * the stall check off.
	 */
	private long thinkTimeoutMillis = 600000L;
	private volatile long lastProgressTime;

	/**
	 * Frames still to wait in done or blocked; set from stateHold each time a task ends.
	 */
	private volatile int stateHoldFrames = 0;

	private long simulatedThinkMillis = 3000L;
	private boolean useLLM = true;

	private ChatService chatService;
	private volatile ChatRequest currentRequest;

	/**
	 * Collects streamed pieces of the current answer; every access locks on the buffer itself
	 * because callbacks, starts and aborts all clear or read it.
	 */
	private final StringBuilder streamBuffer = new StringBuilder();


	public WorldAgent8(Thing self, Scene scene) {
		this(null, self, scene);
	}
	/**
	 * With 400 ms, an agent calls onProximity at most about 2.5 times a second, whatever the frame
	 * rate.
	 */
	private long sensorIntervalMillis = 400;
	private long lastSensorTime = 0L;
	/**
	 * Static, so one lock covers every WorldAgent8; tryLock makes a busy agent skip this round
	 * instead of waiting.
	 */
	private static final ReentrantLock SENSOR_LOCK =
			new ReentrantLock();

	/**
	 * Asks the scene thing's onProximity action about this agent's name and x/z position; a
	 * non-empty answer becomes the bubble, cut to 60 characters plus an ellipsis, so a
	 * 75-character reply shows its first 60. lastSensorTime is set before the lock attempt, so a
	 * skipped round still waits a full interval.
	 */
	protected void runSensor() {
		long now = System.currentTimeMillis();
		if(now - lastSensorTime < sensorIntervalMillis) return;
		lastSensorTime = now;
		Scene sc = getScene(); if(sc == null || sc.getThing() == null) return;
		if(!SENSOR_LOCK.tryLock()) return;
		try {
			ActionContext ac = new ActionContext();
			Object r = sc.getThing().doAction("onProximity", ac,
					new Object[]{"agentBody", this, "agentName", getName(),
							"x", posX, "z", posZ});
			if(r != null){
				String msg = String.valueOf(r);
				if(msg.length() > 0)
					this.bubble = msg.length() > 60 ? msg.substring(0, 60) + "…" : msg;
			}
		} catch(Throwable e) {
			// A sensor failure is only recorded in lastError, so the frame goes on.
			this.lastError = "感知异常：" + e.getClass().getSimpleName() + ": " + e.getMessage();
		} finally {
			SENSOR_LOCK.unlock();
		}
	}

	public WorldAgent8(String agentName, Thing self, Scene scene) {
		this(agentName, self, scene, null);
	}

	/**
	 * Reads tuning attributes from the thing; zero or missing numbers keep the field defaults.
	 * useLLM is turned off only by the text "false" in any case, and a thinkTimeoutMillis that is
	 * negative or fails to parse is ignored, while 0 is accepted.
	 */
	public WorldAgent8(String agentName, Thing self, Scene scene, String personPath) {
		super(scene, self);
		this.personPath = personPath;
		if(agentName != null && agentName.length() > 0) {
			this.name = agentName;
		}
		this.selfControlStatus = true;

        this.posX = self.getFloat("posX", 0);
        this.posY = self.getFloat("posY", 0);
        this.posZ = self.getFloat("posZ", 0);

        int sim = self.getInt("simulatedThinkMillis", 0);
		if(sim > 0) {
            this.simulatedThinkMillis = sim;
        }

        String m = self.getString("useLLM");
		if(m != null && m.length() > 0) {
            this.useLLM = !"false".equalsIgnoreCase(m);
        }

        int hold = self.getInt("stateHoldFrames", 0);
		if(hold > 0) {
            this.stateHold = hold;
        }

        // The starting position becomes home, the point that doReturning walks back to after each
        // task.
        homeX = posX; homeZ = posZ;
        float sp = self.getFloat("moveSpeed", 0);
		if(sp > 0) {
            moveSpeed = sp;
        }

        String cs = self.getString("claimStrategy");
		if(cs != null && cs.length() > 0) {
            claimStrategy = cs;
        }
        int cd = self.getInt("claimCooldownMillis", 0);
		if(cd > 0) claimCooldownMillis = cd;

        String ttText = self.getStringBlankAsNull("thinkTimeoutMillis");
		if(ttText != null) {
			try {
				long tt = Long.parseLong(ttText.trim());
				if(tt >= 0) thinkTimeoutMillis = tt;
			} catch(Exception ignored) {}
		}

	}

	/**
	 * Non-positive speeds are ignored, so moveSpeed stays above 0 through this setter.
	 */
	public void setMoveSpeed(float v) { if(v > 0) moveSpeed = v; }

	public void setClaimStrategy(String s) {
		if(s != null && s.length() > 0) claimStrategy = s;
	}
	public String getClaimStrategy() { return claimStrategy; }

	/**
	 * Default number of frames the done or blocked state is held before the agent moves on.
	 */
	private int stateHold = 20;

	/**
	 * One frame of the agent. Movement states are checked first, so a walkTo order overrides task
	 * handling until the agent arrives.
	 */
	@Override
	public Object realDoAction(float delta) {
		runSensor();
		// The log's throttled write (at most one per 3 s) runs on the frames of the agents that push to it.
		WorldChatLog.flushIfDirty(World.getInstance());

		if(ST_ROAMING.equals(agentState)) {
			return doRoaming(delta);
		}
		if(ST_MOVING.equals(agentState)) {
			return doMoving(delta);
		}
		if(ST_RETURNING.equals(agentState)) {
			return doReturning(delta);
		}

		if(ST_THINKING.equals(agentState)) {
			thinkFrames++;
			long elapsed = System.currentTimeMillis() - thinkStartTime;
			long idle = System.currentTimeMillis() - lastProgressTime;
			// Measured from lastProgressTime, not thinkStartTime, so a long stream stays alive
			// while pieces keep arriving; with the default, 601 s of silence aborts. The
			// lastProgressTime > 0 guard skips the check after abortThinking zeroes it.
			if(thinkTimeoutMillis > 0 && lastProgressTime > 0 && idle > thinkTimeoutMillis) {
				abortThinking("卡住（" + (idle / 1000) + " 秒没有任何进展）");
				return null;
			}
			String partial = getBubble();
			// Streamed text or a tool-call notice written by a callback is kept. Only an empty
			// bubble, the claim text or the placeholder is replaced by the frame counter.
			if(partial == null || partial.isEmpty() || partial.startsWith("思考中") || partial.startsWith("认领：")) {
				// On frame 5 after 2.5 s this shows the counter 5 and 2.5s.
				bubble = "思考中… 第 " + thinkFrames + " 帧 / 已 " + (elapsed / 1000.0) + "s";
			} else {
				bubble = partial;
			}
			return null;
		}

		// After the hold runs out, an agent more than 0.3 units from home walks back; one without
		// speed or already close goes idle at once.
		if(ST_DONE.equals(agentState) || ST_BLOCKED.equals(agentState)) {
			if(stateHoldFrames > 0) { stateHoldFrames--; return null; }
			intent = null;
			if(moveSpeed > 0 && dist(posX, posZ, homeX, homeZ) > 0.3f) {
				targetX = homeX; targetZ = homeZ;
				agentState = ST_RETURNING;
				bubble = "返回自己的位置";
			} else {
				agentState = ST_IDLE;
				bubble = "";
			}
			return null;
		}

		// Agents named as performers in a running performance take no tasks.
		if(isPerforming()) return null;

		if(personPath != null && isPersonBusy()) {
			bubble = "上一个任务还在做…";
			return null;
		}
		// With no speed the task is claimed on the spot; otherwise the agent only heads there, and
		// the claim is tried on arrival in doMoving, where another agent may already have it.
		WorldTask task = pickTaskForClaim();
		if(task != null) {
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
		} else if(bubble == null || bubble.isEmpty()
				|| (ST_IDLE.equals(agentState) && intent == null)) {
			bubble = "（空闲，等待任务）";
		}
		return null;
	}

	/**
	 * step is moveSpeed × delta / 1000; at speed 3 and delta 16 that is 0.048 per frame. Arrival
	 * counts when the remaining distance is within one step or under 0.35.
	 */
	private Object doMoving(float delta) {
		float step = moveSpeed * delta / 1000f;
		float dx = targetX - posX, dz = targetZ - posZ;
		float d = (float) Math.sqrt(dx * dx + dz * dz);
		if(d <= step || d < 0.35f) {
			WorldTask t = findTask(headingToTask);
			headingToTask = null;
			if(t != null && claimAndStart(t)) {
				posX = targetX; posZ = targetZ;
				return null;
			}
			// claim failed: stop a little short of the task, on the side facing home
			float backDist = 1.4f;
			float hx = homeX - targetX, hz = homeZ - targetZ;
			float hd = (float) Math.sqrt(hx * hx + hz * hz);
			if(hd > 0.01f) { posX = targetX + (hx / hd) * backDist; posZ = targetZ + (hz / hd) * backDist; }
			else { posX = targetX + backDist; posZ = targetZ; }
			if(t != null) failedTasks.put(t.getName(), System.currentTimeMillis());
			agentState = ST_IDLE;
			intent = null;
			bubble = "晚了一步，换一张";
			return null;
		}
		posX += (dx / d) * step; posZ += (dz / d) * step;
		bubble = "跑向任务… 剩余 " + String.format("%.1f", d);
		return null;
	}

	/**
	 * Walks back home and snaps onto it within one step or 0.2 units; the bubble set when the
	 * return began stays up on the way.
	 */
	private Object doReturning(float delta) {
		float step = moveSpeed * delta / 1000f;
		float dx = homeX - posX, dz = homeZ - posZ;
		float d = (float) Math.sqrt(dx * dx + dz * dz);
		if(d <= step || d < 0.2f) {
			posX = homeX; posZ = homeZ;
			agentState = ST_IDLE;
			bubble = "";
			return null;
		}
		posX += (dx / d) * step; posZ += (dz / d) * step;
		return null;
	}

	/**
	 * Returns false and changes nothing when task.claim refuses. On success the timers and the
	 * thinking state are set before the work starts, so the first thinking frame sees a fresh
	 * lastProgressTime and a fast callback can still move the state on.
	 */
	private boolean claimAndStart(WorldTask task) {
		if(!task.claim(this.name)) return false;
		failedTasks.remove(task.getName());
		claimedTaskName = task.getName();
		intent = task.getContent();
		bubble = "认领：" + intent;
		try { WorldChatLog.push(World.getInstance(), "task", getName(), String.valueOf(intent)); } catch(Throwable ignored) {}
		thinkFrames = 0;
		thinkStartTime = System.currentTimeMillis();
		lastProgressTime = thinkStartTime;
		agentState = ST_THINKING;
		startByChatAgent(task.getContent());
		return true;
	}

	/**
	 * Fails the claimed task, stops the chat agent (looked up from personPath when none is
	 * current), and clears currentRequest so late callbacks are dropped; zeroing lastProgressTime
	 * keeps the stall check from firing again, and status is set to 3 as in onFinishedError.
	 */
	private void abortThinking(String reason) {
		WorldTask t = findTask(claimedTaskName);
		if(t != null) t.fail(reason);
		ChatAgent ca = currentChatAgent;
		if(ca == null && personPath != null) {
			try {
				Thing person = World.getInstance().getThing(personPath);
				ca = person == null ? null : ChatAgent.getChatAgent(person);
			} catch(Throwable ignored) {}
		}
		if(ca != null) { try { ca.stopChat(); } catch(Throwable ignored) {} }
		currentChatAgent = null;
		claimedTaskName = null;
		currentRequest = null;
		synchronized(streamBuffer) { streamBuffer.setLength(0); }
		lastProgressTime = 0;
		lastError = reason;
		agentState = ST_BLOCKED;
		stateHoldFrames = stateHold;
		bubble = "中止：" + reason;
		status = 3;
	}


	private volatile float targetX, targetZ;
	private volatile String headingToTask;

	private float moveSpeed = 3.0f;
	private float homeX, homeZ;

	private String claimStrategy = "sequence";

	private final Map<String, Long> failedTasks = new ConcurrentHashMap<String, Long>();
	private long claimCooldownMillis = 3000;

	private String personPath;

	private volatile ChatAgent currentChatAgent;

	/**
	 * Without a personPath or a found person the work goes through start(content). Otherwise the
	 * person's ChatAgent is used unless it is missing, lacks a service or is still chatting; each
	 * of those cases, like any exception, ends in onFinishedError, which fails the claimed task.
	 */
	private void startByChatAgent(String content) {
		synchronized(streamBuffer) { streamBuffer.setLength(0); }
		try {
			Thing person = personPath == null ? null : World.getInstance().getThing(personPath);
			if(person == null) {
				start(content);
				return;
			}
			ChatAgent ca = ChatAgent.getChatAgent(person);
			if(ca == null || ca.getChatService() == null) {
				onFinishedError("拿不到 ChatAgent 或 ChatService");
				return;
			}
			if(ca.isChatting()) {
				onFinishedError("它上一个任务还没做完");
				return;
			}
			currentChatAgent = ca;
			// The ChatAgent's request is this agent's own; callbacks of other requests on the
			// shared service are ignored.
			currentRequest = ca.getChatRequest();
			ca.getChatService().addChatListener(this);
			attachWorldUi(ca.getChatRequest());
			ca.request(content);
		} catch(Throwable e) {
			onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/**
	 * Any lookup exception counts as not busy.
	 */
	private boolean isPersonBusy() {
		try {
			Thing person = personPath == null ? null : World.getInstance().getThing(personPath);
			if(person == null) return false;
			ChatAgent ca = ChatAgent.getChatAgent(person);
			return ca != null && ca.isChatting();
		} catch(Throwable e) { return false; }
	}

	/**
	 * Factory that takes self and scene from the action context; a blank personPath attribute
	 * becomes null, which selects the direct execute path.
	 */
	public static Actor create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Scene scene = (Scene) actionContext.getObject("scene");
		return new WorldAgent8(null, self, scene, self.getStringBlankAsNull("personPath"));
	}

	/**
	 * Joins the scene's public actor list with its private defaultActorList read by reflection,
	 * skipping actors already present; if reflection fails only the public list is returned.
	 */
	private List<Actor> allActors() {
		List<Actor> list = new ArrayList<Actor>();
		Scene s = getScene(); if(s == null) return list;
		list.addAll(s.getActorList());
		// also pick up actors held in the scene's private defaultActorList
		try {
			Field f = Scene.class.getDeclaredField("defaultActorList");
			f.setAccessible(true);
			Object v = f.get(s);
			if(v instanceof List<?>) for(Object o : (List<?>) v) if(o instanceof Actor && !list.contains(o)) list.add((Actor) o);
		} catch(Throwable ignored) {}
		return list;
	}
	private List<WorldTask> allTasks() {
		List<WorldTask> list = new ArrayList<WorldTask>();
		for(Actor a : allActors()) if(a instanceof WorldTask) list.add((WorldTask) a);
		return list;
	}
	/**
	 * Returns the first available task in actor order, without the cooldown check that
	 * pickTaskForClaim applies.
	 */
	private WorldTask findAvailableTask() {
		for(WorldTask t : allTasks()) if(t.isAvailable()) return t;
		return null;
	}

	/**
	 * Once more than 8 failures are stored, those older than four cooldowns (12 s at the default
	 * 3000) are dropped. "nearest" takes the closest available task not cooling down, keeping the
	 * earlier one on a tie because of the strict comparison; any other strategy takes the first
	 * such task in actor order.
	 */
	private WorldTask pickTaskForClaim() {
		long now = System.currentTimeMillis();
		if(failedTasks.size() > 8) {
			failedTasks.entrySet().removeIf(e -> now - e.getValue() > claimCooldownMillis * 4);
		}
		if("nearest".equals(claimStrategy)) {
			WorldTask best = null; float bestD = Float.MAX_VALUE;
			for(WorldTask t : allTasks()) {
				if(!t.isAvailable() || isCoolingDown(t.getName(), now)) continue;
				float d = dist(posX, posZ, t.getPosX(), t.getPosZ());
				if(d < bestD) { bestD = d; best = t; }
			}
			return best;
		}
		for(WorldTask t : allTasks()) {
			if(t.isAvailable() && !isCoolingDown(t.getName(), now)) return t;
		}
		return null;
	}
	/**
	 * A task that failed at 1000 ms is still cooling at 3500 ms with the default 3000, since 2500
	 * < 3000.
	 */
	private boolean isCoolingDown(String taskName, long now) {
		if(taskName == null) return false;
		Long t = failedTasks.get(taskName); if(t == null) return false;
		return now - t < claimCooldownMillis;
	}

	private static float dist(float x1, float z1, float x2, float z2) {
		float dx = x1 - x2, dz = z1 - z2; return (float) Math.sqrt(dx * dx + dz * dz);
	}

	@Override
	protected String execute() throws Throwable {
		if(useLLM) return executeByLLM();
		return executeSimulated();
	}

	/**
	 * Sleeps simulatedThinkMillis, then reports the params as handled; an exception is reported
	 * through onFinishedError and rethrown.
	 */
	private String executeSimulated() throws Throwable {
		try {
			Thread.sleep(simulatedThinkMillis);
			String r = "已处理：「" + getParams() + "」";
			onFinishedSuccess(r);
			return r;
		} catch(Throwable e) {
			onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage());
			throw e;
		}
	}

	/**
	 * currentRequest is set before requestStream, so the callbacks for this request pass their
	 * identity check. It returns null because the answer arrives through the callbacks. When no
	 * service exists, a stored creation error is reported in place of the generic message.
	 */
	private String executeByLLM() throws Throwable {
		try {
			ChatService svc = getOrCreateChatService();
			if(svc == null) { String msg = lastError != null && lastError.startsWith("创建 ChatService 失败") ? lastError : "没有可用的 ChatService"; onFinishedError(msg); return null; }

			ChatRequest req = new ChatRequest(new ArrayList<ChatMessage>());
			req.addMessage(ChatMessage.newSystemMessage(
					"你正在一个虚拟世界里工作。请简洁地完成交给你的任务，直接给出结果，不要客套。"));
			req.addMessage(ChatMessage.newUserMessage(makePrompt(getParams())));
			req.setChatService(svc);
			synchronized(streamBuffer) { streamBuffer.setLength(0); }
			currentRequest = req;
			attachWorldUi(req);
			svc.requestStream(req);
			return null;
		} catch(Throwable e) {
			onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Lets the request build UI parts for this agent by name; a failure leaves the request without
	 * them.
	 */
	private void attachWorldUi(ChatRequest req) {
		if(req == null) return;
		try {
			req.setUiComponentFactory(new WorldUIComponentFactory(World.getInstance(), getName()));
		} catch(Throwable e) { }
	}

	/**
	 * True only when the world's performance map has playing set to TRUE and the performers
	 * collection holds this agent's name; any other shape or an exception gives false.
	 */
	@SuppressWarnings("unchecked")
	private boolean isPerforming() {
		try {
			Object perf = World.getInstance().getData("livingworld.performance");
			if(!(perf instanceof Map)) return false;
			Object playing = ((Map<?, ?>) perf).get("playing");
			if(!Boolean.TRUE.equals(playing)) return false;
			Object v = World.getInstance().getData("livingworld.performers");
			if(!(v instanceof Collection)) return false;
			return ((Collection<?>) v).contains(getName());
		} catch(Throwable e) { return false; }
	}

	private String makePrompt(String task) { return "任务：" + task; }

	/**
	 * Double-checked creation: the first successful call builds the service from a fixed config
	 * thing and registers this listener on it once. A failure records lastError and returns null,
	 * and the next call tries again because chatService is still null.
	 */
	private ChatService getOrCreateChatService() {
		if(chatService != null) return chatService;
		synchronized(this) {
			if(chatService != null) return chatService;
			try {
				ActionContext ac = getScene()!=null ? getScene().getActionContext() : new ActionContext();
				Thing def = World.getInstance().getThing("_local.telbedor.config.DefaultChatService/@Default/@DeepSeek-default");
				if(def != null) {
					Object o = def.doAction("create", ac);
					if(o instanceof ChatService) { chatService=(ChatService)o; chatService.addChatListener(this); }
				}
			} catch(Throwable e) { lastError = "创建 ChatService 失败: " + e.getMessage(); }
			return chatService;
		}
	}

	/**
	 * Completes the claimed task, holds the done state for stateHold frames and shows at most 40
	 * characters of the result; clearing currentRequest makes later callbacks for the same request
	 * be dropped.
	 */
	private void onFinishedSuccess(String result) {
		this.result = result;
		lastResult = result;
		completedCount++;
		WorldTask t = findTask(claimedTaskName);
		if(t != null) t.complete(result);
		agentState = ST_DONE;
		stateHoldFrames = stateHold;
		bubble = "完成：" + (result == null ? "" : (result.length() > 40 ? result.substring(0, 40) + "…" : result));
		try { WorldChatLog.push(World.getInstance(), "say", getName(), result); } catch(Throwable ignored) {}
		intent = null;
		claimedTaskName = null;
		currentRequest = null;
		status = 2;
	}

	/**
	 * Error counterpart of onFinishedSuccess; intent is not cleared here, but the done/blocked
	 * branch of realDoAction clears it once the hold ends.
	 */
	private void onFinishedError(String msg) {
		lastError = msg;
		WorldTask t = findTask(claimedTaskName);
		if(t != null) t.fail(msg);
		agentState = ST_BLOCKED;
		stateHoldFrames = stateHold;
		bubble = "失败：" + msg;
		try { WorldChatLog.push(World.getInstance(), "error", getName(), msg); } catch(Throwable ignored) {}
		claimedTaskName = null;
		currentRequest = null;
		status = 3;
	}

	@Override
	public String getName() { return name; }


	/**
	 * A missing or unreadable content still counts as success with a placeholder text.
	 */
	@Override
	public void onResult(ChatService chatService, ChatRequest request, ChatResponse response) {
		if(request != currentRequest) return;
		String content = null;
		try { content = response == null ? null : response.getContent(); } catch(Throwable ignored) {}
		if(content == null) content = "（无输出）";
		onFinishedSuccess(content);
	}

	/**
	 * Shows the last 60 characters of the buffer with newlines made spaces, so at 100 buffered
	 * characters it shows an ellipsis plus characters 41 to 100; each piece also refreshes
	 * lastProgressTime for the stall check.
	 */
	@Override
	public void onStreamResult(ChatService chatService, ChatRequest request, ChatResponse response, boolean end) {
		if(request != currentRequest) return;
		try {
			String piece = response == null ? null : response.getContent();
			if(piece == null) return;
			synchronized(streamBuffer) {
				streamBuffer.append(piece);
				String all = streamBuffer.toString();
				final int MAX = 60;
				String tail = all.length() > MAX ? "…" + all.substring(all.length() - MAX) : all;
				bubble = "生成中：" + tail.replace('\n', ' ');
				lastProgressTime = System.currentTimeMillis();
			}
		} catch(Throwable ignored) {}
	}

	/**
	 * Acts only while thinking and only for the current request, so after an abort, when
	 * currentRequest is null, it does nothing. Messages are scanned from the end, so the newest
	 * assistant message with content wins.
	 */
	@Override
	public void onStreamRequestFinished(ChatService chatService, ChatRequest request) {
		// For ChatAgent-driven work it prefers the last non-empty assistant message in the agent's
		// request; otherwise, and when there is none, it uses the stream buffer.
		if(ST_THINKING.equals(agentState) && request == currentRequest) {
			String full = null;
			ChatAgent ca = currentChatAgent;
			if(ca != null && ca.getChatRequest() != null && ca.getChatRequest().getMessages() != null) {
				List<ChatMessage> msgs = ca.getChatRequest().getMessages();
				for(int i = msgs.size() - 1; i >= 0; i--) {
					ChatMessage m = msgs.get(i);
					if("assistant".equals(m.getRole()) && m.getContent() != null && m.getContent().length() > 0) {
						full = m.getContent(); break;
					}
				}
			}
			if(full == null) synchronized(streamBuffer) { full = streamBuffer.toString(); }
			if(full.length() == 0) full = "（无输出）";
			onFinishedSuccess(full);
			currentChatAgent = null;
		}
	}

	/**
	 * A null exception is reported with a generic text instead of its class and message.
	 */
	@Override
	public void onException(ChatService chatService, ChatRequest request, Exception e) {
		if(request != currentRequest) return;
		onFinishedError(e == null ? "未知异常" : e.getClass().getSimpleName() + ": " + e.getMessage());
	}

	/**
	 * The server message is appended when present; reading it is guarded so a failing accessor
	 * still ends the task.
	 */
	@Override
	public void onError(ChatService chatService, ChatRequest request, ChatResponseError error) {
		if(request != currentRequest) return;
		String msg = "服务端错误";
		try { if(error != null && error.getMessage() != null) msg += ": " + error.getMessage(); } catch(Throwable ignored) {}
		onFinishedError(msg);
	}

	/**
	 * Returns true for every request, without the currentRequest check.
	 */
	@Override
	public boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response) {
		return true;
	}

	/**
	 * Shows the tool's name and counts the call as progress, so a long tool run that makes no
	 * stream pieces is not taken for a stall.
	 */
	@Override
	public void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response, ToolCall toolCall, ChatMessage toolMessage) {
		try {
			String nm = toolCall == null || toolCall.getFunction() == null ? "工具" : String.valueOf(toolCall.getFunction().getName());
			bubble = "调用工具：" + nm;
			lastProgressTime = System.currentTimeMillis();
		} catch(Throwable ignored) {}
	}

	public void setPerformingLine(String line) { performingLine = line; }
	/**
	 * Linear scan by name over allTasks; a null name or no match gives null.
	 */
	private WorldTask findTask(String taskName) {
		if(taskName == null) return null;
		for(WorldTask t : allTasks()) if(taskName.equals(t.getName())) return t;
		return null;
	}

	public String getAgentState() { return agentState; }
	public int getThinkFrames() { return thinkFrames; }
	public String getIntent() { return intent; }
	public String getBubble() { return bubble; }
	public String getLastResult() { return lastResult; }
	public String getLastError() { return lastError; }
	public int getCompletedCount() { return completedCount; }

	private float posX, posY, posZ;
	public float getPosX() { return posX; }
	public float getPosY() { return posY; }
	public float getPosZ() { return posZ; }

	private int completedCount = 0;
	/**
	 * Also moves home, so later returns head to the new spot.
	 */
	public void setPosition(float x, float y, float z) { posX = x; posY = y; posZ = z; homeX = x; homeZ = z; }

	/**
	 * Switches to roaming whatever the current state, since realDoAction handles roaming before
	 * everything else.
	 */
	public void walkTo(float x, float z) {
		targetX = x; targetZ = z;
		headingToTask = null;
		agentState = ST_ROAMING;
		intent = "去 (" + Math.round(x) + "," + Math.round(z) + ")";
	}
	/**
	 * Same stepping as doMoving, but it snaps onto the target within 0.25 units and then goes
	 * idle.
	 */
	private Object doRoaming(float delta) {
		float step = moveSpeed * delta / 1000f;
		float dx = targetX - posX, dz = targetZ - posZ;
		float d = (float) Math.sqrt(dx * dx + dz * dz);
		if(d <= step || d < 0.25f) { posX = targetX; posZ = targetZ; agentState = ST_IDLE; intent = null; bubble = ""; return null; }
		posX += (dx / d) * step; posZ += (dz / d) * step;
		bubble = "走去目的地… 剩余 " + String.format("%.1f", d);
		return null;
	}
	
	/**
	 * Moves the agent without changing home, unlike setPosition.
	 */
	public void moveTo(float x, float z) { posX = x; posZ = z; }
	public float getHomeX() { return homeX; }
	public float getHomeZ() { return homeZ; }

	public boolean isUseLLM() { return useLLM; }
	public void setUseLLM(boolean useLLM) { this.useLLM = useLLM; }

	/**
	 * Builds an ordered snapshot for display; when a performance is playing and its lineWho equals
	 * this agent's name, the current line replaces the bubble.
	 */
	public Map<String, Object> getStateMap() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", name);
		m.put("kind", "agent");
		m.put("pos", new float[]{posX, posY, posZ});
		m.put("state", agentState);
		m.put("thinkFrames", thinkFrames);
		m.put("intent", intent);
		String perfLine = null;
		try {
			Object perf = World.getInstance().getData("livingworld.performance");
			if(perf instanceof Map) {
				Map<?, ?> pm = (Map<?, ?>) perf;
				if(Boolean.TRUE.equals(pm.get("playing"))) {
					Object who = pm.get("lineWho"); Object line = pm.get("line");
					if(line != null && getName().equals(String.valueOf(who))) perfLine = String.valueOf(line);
				}
			}
		} catch(Throwable ignored) {}
		m.put("bubble", perfLine != null ? perfLine : bubble);
		m.put("lastResult", lastResult);
		m.put("lastError", lastError);
		m.put("completedCount", completedCount);
		m.put("useLLM", useLLM);
		return m;
	}
}
