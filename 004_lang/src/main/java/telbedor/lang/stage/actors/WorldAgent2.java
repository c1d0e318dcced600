/*
 * Runs an agent actor that, once per frame, looks for an available WorldTask in its scene,
 * optionally walks to it, claims it, works on it and then walks back home. realDoAction dispatches
 * on agentState; claimAndStart moves the agent into thinking and calls the inherited start() with
 * the task content. execute() either sleeps and reports a fixed result, or sends a streaming
 * request to a ChatService that has this object as its listener, so the listener callbacks end the
 * task. onFinishedSuccess and onFinishedError write the outcome back to the task and set a hold
 * counter that the frame loop counts down. Tasks whose claim failed are skipped until a cooldown
 * passes.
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
 * WorldAgent2 —— 通用 AI Agent Actor。
 *
 * 继承自 AbstractThingTaskActor：
 *   - 状态：通过 getStateMap 读取。
 *   - AI 思考：useLLM=true 时自己创建 ChatService 并实现 ChatListener，以流式方式请求。
 *   - 可演示：useLLM=false 时 execute() sleep N ms 后返回。
 *
 * 状态机：
 *   idle ──(发现可用任务，moveSpeed>0)──→ moving ──(抵达并 claim)──→ thinking
 *   idle ──(发现可用任务，moveSpeed<=0)──→ thinking(claim)
 *   moving ──(claim 失败)──→ idle
 *   thinking ──(成功)──→ done(hold)
 *   thinking ──(失败)──→ blocked(hold)
 *   done / blocked ──(hold 帧)──→ returning / idle
 *   returning ──(到家)──→ idle
 *
 * LLM 模式用 ChatService.requestStream()：
 *   Agent 作为 ChatService 的 listener，onStreamResult() 接收每段文本，
 *   onStreamRequestFinished() 把完整文本交给 onFinishedSuccess()。
 */
public class WorldAgent2 extends AbstractThingTaskActor<String, String> implements ChatListener {

    // ═══ 状态 ═══
    public static final String ST_IDLE = "idle";
    public static final String ST_THINKING = "thinking";
    public static final String ST_DONE = "done";
    public static final String ST_BLOCKED = "blocked";

    /** 正在走向任务点 */
    public static final String ST_MOVING = "moving";

    public static final String ST_RETURNING = "returning";

    /**
     * These fields are volatile, so writes from the execute() and listener paths become visible to
     * threads that read them through the frame loop or getStateMap.
     */
    private volatile String agentState = ST_IDLE;
    private volatile String intent;
    private volatile String bubble = "";
    private volatile String lastResult;
    private volatile String lastError;
    /**
     * Holds the name of the task taken in claimAndStart; onFinishedSuccess and onFinishedError
     * look the task up by this name to complete or fail it, then clear it.
     */
    private volatile String claimedTaskName;
    private volatile int thinkFrames;
    private volatile long thinkStartTime;
    /**
     * Counts down once per frame in done or blocked; it is loaded from stateHold when a result
     * lands.
     */
    private volatile int stateHoldFrames = 0;

    // ═══ AI 配置 ═══
    private long simulatedThinkMillis = 3000;
    /**
     * Chooses between executeByLLM and executeSimulated; the constructor and setUseLLM can change
     * it.
     */
    private boolean useLLM = true;

    /** 本 Agent 的 ChatService（延迟创建） */
    private ChatService chatService;
    /** 当前正在执行的请求 */
    private volatile ChatRequest currentRequest;
    /** 流式响应的累积缓冲 */
    private final StringBuilder streamBuffer = new StringBuilder();

    // ═══ 位置与移动 ═══
    private float posX;
    /**
     * Movement only changes X and Z; posY keeps the value from configuration or setPosition.
     */
    private float posY;
    private float posZ;

    /** 已完成任务计数 */
    private int completedCount = 0;

    /** 家/原始工位，跑完任务后返回此处 */
    private float homeX;

    private float homeZ;

    /** 当前移动目标 */
    private volatile float targetX;

    private volatile float targetZ;

    /**
     * 移动速度 m/s。
     * <=0：不跑，原地 claim。
     * >0：开始走向任务点。
     */
    private float moveSpeed = 3.0f;

    /** 领取策略："sequence" 按 task 列表顺序第一个；"nearest" 选离自己最近的 */
    private String claimStrategy = "sequence";

    /** 当前正在走向的 claim 任务名，用于抵达后执行 */
    private volatile String headingToTask;

    /**
     * 领取失败记录：taskName → 失败时间(ms)。
     * 下一轮 pickTask 跳过这些任务，给 NPC 扫别的任务的机会。
     * 过期（claimCooldownMillis）后可再次尝试。
     */
    private final Map<String, Long> failedTasks = new ConcurrentHashMap<>();

    /** 领取失败冷却 ms，默认 3000 */
    private long claimCooldownMillis = 3000;

    /**
     * Unlike moveTo, this also moves home, so a later return walks to this point.
     */
    public void setPosition(float x, float y, float z) {
        posX = x;
        posY = y;
        posZ = z;
        homeX = x;
        homeZ = z;
    }

    /** 瞬移，不改 home */
    public void moveTo(float x, float z) {
        posX = x;
        posZ = z;
    }

    public float getHomeX() {
        return homeX;
    }

    public float getHomeZ() {
        return homeZ;
    }

    /**
     * Non-positive values are ignored, and the previous speed stays.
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

    // ═══ 构造 ═══

    /**
     * 无名构造，名称由父类决定。
     */
    public WorldAgent2(Thing thing, Scene scene) {
        this(null, thing, scene);
    }

    /**
     * @param agentName 显示名，为空时保留父类设置的名称
     * @param thing     配置 Thing
     * @param scene     场景
     */
    public WorldAgent2(String agentName, Thing thing, Scene scene) {
        // Positions, think time, hold frames, speed, strategy and cooldown come from the
        // configuration Thing; a zero, negative or missing number keeps the field default.
        super(scene, thing);
        if (agentName != null && agentName.length() > 0)
            this.name = agentName;
        this.selfControlStatus = true; // 状态由本 Actor 自行控制
        this.posX = thing.getFloat("posX", 0);
        this.posY = thing.getFloat("posY", 0);
        this.posZ = thing.getFloat("posZ", 0);

        // 支持 <simulatedThinkMillis> 配置
        int sim = thing.getInt("simulatedThinkMillis", 0);
        if (sim > 0)
            this.simulatedThinkMillis = sim;

        // 支持 <useLLM> 配置。缺省 = true。
        String m = thing.getString("useLLM");
        if (m != null && m.length() > 0) {
            // Only the text false (in any case) turns the LLM off; any other non-empty value turns
            // it on.
            this.useLLM = !"false".equalsIgnoreCase(m);
        }

        // 支持 <stateHoldFrames> 配置
        int hold = thing.getInt("stateHoldFrames", 0);
        // The stateHold field initializer runs before this constructor body, so a configured value
        // here replaces the default of 20.
        if (hold > 0)
            this.stateHold = hold;

        // home 取初始位置
        this.homeX = posX;
        this.homeZ = posZ;

        // 支持 <moveSpeed> 配置（m/s），仅 >0 时生效
        float sp = thing.getFloat("moveSpeed", 0);
        if (sp > 0)
            this.moveSpeed = sp;

        // 支持 <claimStrategy> 配置：sequence | nearest
        String cs = thing.getString("claimStrategy");
        if (cs != null && cs.length() > 0)
            this.claimStrategy = cs;

        // <claimCooldownMillis> 配置：领取失败后这段时间内跳过该任务
        int cd = thing.getInt("claimCooldownMillis", 0);
        if (cd > 0)
            this.claimCooldownMillis = cd;
    }

    /** hold frames，done/blocked 保留多少帧再回 idle */
    private int stateHold = 20;

    // ═══════════════════════════════════════════════
    // 每帧状态机
    // ═══════════════════════════════════════════════

    @Override
    public Object realDoAction(float delta) {
        // 移动状态：沿 target 走
        if (ST_MOVING.equals(agentState)) {
            // Moving and returning are checked first, then thinking, then done or blocked; any
            // other state falls through to the idle task search at the end.
            return doMoving(delta);
        }

        // 归位中
        if (ST_RETURNING.equals(agentState)) {
            return doReturning(delta);
        }

        // 思考中：更新气泡
        if (ST_THINKING.equals(agentState)) {
            // Thinking only updates the bubble here; the state leaves thinking when a result or an
            // error is reported.
            thinkFrames++;
            long elapsed = System.currentTimeMillis() - thinkStartTime;

            // 已有生成中的文本就保留，否则显示思考进度
            String partial = getBubble();
            // Any non-empty bubble that starts with neither the progress prefix nor the claim
            // prefix is kept, including the streamed text written by onStreamResult. The claim
            // text and the progress text are replaced by the progress each frame.
            if (partial != null && !partial.isEmpty() && !partial.startsWith("思考中") && !partial.startsWith("认领：")) {
                this.bubble = partial;
            } else {
                // For example, an elapsed time of 2500 ms shows as 2.5s.
                this.bubble = "思考中… 第 " + thinkFrames + " 帧 / 已 " + (elapsed / 1000.0) + "s";
            }
            return null;
        }

        // DONE / BLOCKED：等待 hold 之后回 IDLE
        if (ST_DONE.equals(agentState) || ST_BLOCKED.equals(agentState)) {
            // With stateHold 20, the agent stays in done or blocked for 20 more frames and moves
            // on in the frame after that.
            if (stateHoldFrames > 0) {
                stateHoldFrames--;
                return null;
            }
            this.intent = null;
            // 如果跑了很远，回 home；否则直接 idle
            if (moveSpeed > 0 && dist(posX, posZ, homeX, homeZ) > 0.3f) {
                this.targetX = homeX;
                this.targetZ = homeZ;
                this.agentState = ST_RETURNING;
                this.bubble = "返回自己的位置";
            } else {
                this.agentState = ST_IDLE;
                this.bubble = "";
            }
            return null;
        }

        // IDLE：找任务
        WorldTask task = pickTaskForClaim();
        if (task != null) {
            if (moveSpeed <= 0) {
                // 不跑：原地直接领取 + 开始 execute
                claimAndStart(task);
            } else {
                // 跑：先把意图写好，切到 MOVING，抵达后再领取
                this.headingToTask = task.getName();
                this.targetX = task.getPosX();
                this.targetZ = task.getPosZ();
                this.intent = task.getContent();
                this.bubble = "前往：" + this.intent;
                this.agentState = ST_MOVING;
            }
        } else if (bubble == null || bubble.isEmpty() || (ST_IDLE.equals(agentState) && intent == null)) {
            // This also replaces the bounce message on the next idle frame that finds no task,
            // because the bounce leaves intent null.
            this.bubble = "（空闲，等待任务）";
        }
        return null;
    }

    /** MOVING 状态每帧：沿 target 走；抵达后执行 claim + start；失败则 bounce 并回 idle */
    private Object doMoving(float delta) {
        // Delta is treated as milliseconds: at speed 3 and a 16 ms frame, step is 0.048.
        float step = moveSpeed * delta / 1000f;
        float dx = targetX - posX, dz = targetZ - posZ;
        float d = (float) Math.sqrt(dx * dx + dz * dz);
        // Arrival counts when this frame's step would reach or pass the target, or when the agent
        // is already within 0.35 of it.
        if (d <= step || d < 0.35f) {
            // 到达：执行领取
            WorldTask t = findTask(headingToTask);
            headingToTask = null;
            if (t != null && claimAndStart(t)) {
                // The position snaps to the target only when the claim succeeds; a failed claim
                // moves the agent away instead.
                posX = targetX;
                posZ = targetZ;
                return null;
            }
            // 没领到（别的 agent 先到）→ 从任务点朝 home 方向退开一段距离，回 idle
            float backDist = 1.4f;
            // 反弹方向：远离当前 target，朝 home
            float hx = homeX - targetX, hz = homeZ - targetZ;
            // For example, with home at (0,0) and the target at (3,4), hd is 5 and the agent lands
            // at (2.16, 2.88), 1.4 toward home; if home and target coincide, it is pushed 1.4
            // along +X.
            float hd = (float) Math.sqrt(hx * hx + hz * hz);
            if (hd > 0.01f) {
                posX = targetX + hx / hd * backDist;
                posZ = targetZ + hz / hd * backDist;
            } else {
                posX = targetX + backDist;
                posZ = targetZ;
            }
            // A task that no longer exists gets no cooldown entry.
            if (t != null) {
                // 标记该任务已失败，冷却期内扫描跳过它（避免循环撞同一张）
                failedTasks.put(t.getName(), System.currentTimeMillis());
            }
            this.agentState = ST_IDLE;
            this.intent = null;
            this.bubble = "晚了一步，换一张";
            return null;
        } else {
            posX += dx / d * step;
            posZ += dz / d * step;
            this.bubble = "跑向任务… 剩余 " + String.format("%.1f", d);
            return null;
        }
    }

    /** RETURNING 状态：跑回 home → IDLE */
    private Object doReturning(float delta) {
        // Same stepping as doMoving, with a 0.2 snap distance; only reaching home leaves the
        // returning state.
        float step = moveSpeed * delta / 1000f;
        float dx = homeX - posX, dz = homeZ - posZ;
        float d = (float) Math.sqrt(dx * dx + dz * dz);
        if (d <= step || d < 0.2f) {
            posX = homeX;
            posZ = homeZ;
            this.agentState = ST_IDLE;
            this.bubble = "";
            return null;
        }
        posX += dx / d * step;
        posZ += dz / d * step;
        return null;
    }

    /** 统一：别人先抢就 false，自己 claim 成功就启动 execute() */
    private boolean claimAndStart(WorldTask task) {
        // A false claim means another claimer holds the task, and nothing on this agent changes.
        if (!task.claim(this.name))
            return false;
        // A successful claim clears any earlier cooldown for this task.
        failedTasks.remove(task.getName());
        this.claimedTaskName = task.getName();
        this.intent = task.getContent();
        this.bubble = "认领：" + this.intent;
        this.thinkFrames = 0;
        this.thinkStartTime = System.currentTimeMillis();
        // The state becomes thinking before start(), so a result that lands during start() moves
        // to done afterward instead of being overwritten, and onStreamRequestFinished finds
        // thinking.
        this.agentState = ST_THINKING;
        this.start(task.getContent());
        return true;
    }

    /** 选可用任务。strategy=nearest：按当前 agent 的距离最近；sequence：扫描列表第一个 */
    private WorldTask pickTaskForClaim() {
        // One timestamp serves both the pruning and every cooldown check in this scan.
        long now = System.currentTimeMillis();
        // 过期清 failedTasks（防止 map 越积越大）
        if (failedTasks.size() > 8) {
            // Pruning runs only above 8 entries and drops entries older than four cooldowns (12000
            // ms at the default 3000); entries between one and four cooldowns stay but no longer
            // block.
            failedTasks.entrySet().removeIf(e -> now - e.getValue() > claimCooldownMillis * 4);
        }
        // Any strategy value other than nearest falls back to sequence.
        if ("nearest".equals(claimStrategy)) {
            WorldTask best = null;
            float bestD = Float.MAX_VALUE;
            for (WorldTask t : allTasks()) {
                if (!t.isAvailable())
                    continue;
                if (isCoolingDown(t.getName(), now))
                    continue;
                float d = dist(posX, posZ, t.getPosX(), t.getPosZ());
                // The comparison is strict, so between equally distant tasks the earlier one in
                // scene order wins.
                if (d < bestD) {
                    bestD = d;
                    best = t;
                }
            }
            return best;
        }
        // default: sequence — 扫第一个可用 + 不在冷却中
        for (WorldTask t : allTasks()) {
            // Scene order decides here: the first task that is available and not cooling down is
            // returned.
            if (t.isAvailable() && !isCoolingDown(t.getName(), now)) {
                return t;
            }
        }
        return null;
    }

    private boolean isCoolingDown(String taskName, long now) {
        if (taskName == null)
            return false;
        Long t = failedTasks.get(taskName);
        // The check is strict: after a failure at 1000 ms with a 3000 ms cooldown, the task is
        // skipped through 3999 and offered again at 4000.
        return t != null && (now - t) < claimCooldownMillis;
    }

    private static float dist(float x1, float z1, float x2, float z2) {
        float dx = x1 - x2, dz = z1 - z2;
        return (float) Math.sqrt(dx * dx + dz * dz);
    }

    // ═══════════════════════════════════════════════
    // execute()
    // ═══════════════════════════════════════════════

    @Override
    protected String execute() throws Throwable {
        // Both paths report through onFinishedSuccess or onFinishedError; in LLM mode the returned
        // value is null and the result arrives later through the listener.
        if (useLLM) {
            return executeByLLM();
        } else {
            return executeSimulated();
        }
    }

    // ── 模拟模式（demo 用）──

    private String executeSimulated() throws Throwable {
        try {
            // The result text is built from the inherited getParams(), which holds the task
            // content passed to start().
            Thread.sleep(simulatedThinkMillis);
            String r = "已处理：「" + getParams() + "」";
            onFinishedSuccess(r);
            return r;
        } catch (Throwable e) {
            onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage());
            // The error is recorded on the agent and the task before it is rethrown to the caller.
            throw e;
        }
    }

    // ── LLM 模式 ──

    private String executeByLLM() throws Throwable {
        try {
            // 准备 ChatService
            ChatService svc = getOrCreateChatService();
            // A creation error recorded by getOrCreateChatService is reported as it stands;
            // otherwise a generic no-service message is used.
            if (svc == null) {
                String msg = lastError != null && lastError.startsWith("创建 ChatService 失败") ? lastError : "没有可用的 ChatService";
                onFinishedError(msg);
                return null;
            }
            // 拼 request
            ChatRequest req = new ChatRequest(new java.util.ArrayList<ChatMessage>());
            req.addMessage(
                    ChatMessage.newSystemMessage("你正在一个虚拟世界里工作。请简洁地完成交给你的任务，直接给出结果，不要客套。"));
            req.addMessage(ChatMessage.newUserMessage(makePrompt(getParams())));
            // One system message and one user message carrying the prompt are sent, so each
            // request has no earlier history.
            req.setChatService(svc);
            // 清空流缓冲并发起流式请求
            synchronized (streamBuffer) {
                // Clearing under the same lock that onStreamResult uses keeps text from a previous
                // request out of this one.
                streamBuffer.setLength(0);
            }
            currentRequest = req;
            // requestStream is the only sending call; onStreamResult, onStreamRequestFinished,
            // onException or onError then finish the task.
            svc.requestStream(req);
            // 结果由流式回调落地
            return null;
        } catch (Throwable e) {
            onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage());
            throw e;
        }
    }

    private String makePrompt(String task) {
        // 最小 prompt：直接把任务作为 user message。
        return "任务：" + task;
    }

    private ChatService getOrCreateChatService() {
        if (chatService != null)
            return chatService;
        // The second null check inside the lock keeps two concurrent callers from creating two
        // services.
        synchronized (this) {
            if (chatService != null)
                return chatService;
            try {
                ActionContext ac = getScene() != null ? getScene().getActionContext() : new ActionContext();
                Thing def = World.getInstance()
                        .getThing("_local.telbedor.config.DefaultChatService/@Default/@DeepSeek-default");
                // If the Thing is missing or create returns something that is not a ChatService,
                // the field stays null and null is returned.
                if (def != null) {
                    Object o = def.doAction("create", ac);
                    if (o instanceof ChatService) {
                        chatService = (ChatService) o;
                        // Registration happens once, when the service is created, so every later
                        // request on this service calls back into this agent.
                        chatService.addChatListener(this); // 本 Agent 就是 listener
                    }
                }
            } catch (Throwable e) {
                // The message is kept in lastError so executeByLLM can report it.
                lastError = "创建 ChatService 失败: " + e.getMessage();
            }
            return chatService;
        }
    }

    // ═══════════════════════════════════════════════
    // 结果落地：成功 / 失败
    // ═══════════════════════════════════════════════

    private void onFinishedSuccess(String result) {
        // The result is stored both in the inherited field and in lastResult, which getStateMap
        // reports.
        this.result = result; // 父类字段
        this.lastResult = result;
        completedCount++;

        // 回写 task
        WorldTask t = findTask(claimedTaskName);
        // A task that has vanished from the scene is skipped; the agent still moves to done.
        if (t != null)
            t.complete(result);

        this.agentState = ST_DONE;
        this.stateHoldFrames = stateHold;
        // For example, a result of 100 characters shows as its first 40 plus an ellipsis.
        this.bubble = "完成：" + (result == null ? "" : result.length() > 40 ? result.substring(0, 40) + "…" : result);
        this.intent = null;
        this.claimedTaskName = null;
        this.currentRequest = null;
        this.status = 2;
    }

    private void onFinishedError(String msg) {
        this.lastError = msg;

        // Unlike success, a failure keeps intent and lastResult as they were.
        WorldTask t = findTask(claimedTaskName);
        if (t != null)
            t.fail(msg);

        this.agentState = ST_BLOCKED;
        this.stateHoldFrames = stateHold;
        this.bubble = "失败：" + msg;
        this.claimedTaskName = null;
        this.currentRequest = null;
        this.status = 3;
    }

    // ═══════════════════════════════════════════════
    // ChatListener：AI 响应回调
    // ═══════════════════════════════════════════════

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void onResult(ChatService chatService, ChatRequest request, ChatResponse response) {
        // 非流式结果
        String content = null;
        try {
            // Any failure while reading the content is swallowed, and the output text is treated
            // as missing.
            content = response == null ? null : response.getContent();
        } catch (Throwable e) {
        }
        if (content == null)
            content = "（无输出）";
        // A non-streaming result ends the task at once, whatever the current state.
        onFinishedSuccess(content);
    }

    @Override
    public void onStreamResult(ChatService chatService, ChatRequest request, ChatResponse response, boolean end) {
        try {
            String piece = response == null ? null : response.getContent();
            if (piece == null)
                return;
            synchronized (streamBuffer) {
                streamBuffer.append(piece);
                // 更新气泡让用户实时看到 LLM 的输出
                String all = streamBuffer.toString();
                // The bubble shows at most the last 60 characters, prefixed with an ellipsis when
                // cut, with newlines turned into spaces.
                String tail = all.length() > 60 ? "…" + all.substring(all.length() - 60) : all;
                this.bubble = "生成中：" + tail.replace('\n', ' ');
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Only a thinking agent accepts the buffered text, so a finish that arrives after an error has
     * moved it to blocked does not overwrite the failure.
     */
    @Override
    public void onStreamRequestFinished(ChatService chatService, ChatRequest request) {
        // 流式结束，把缓冲里的完整内容喂给 onFinishedSuccess
        if (ST_THINKING.equals(agentState)) {
            String full;
            synchronized (streamBuffer) {
                full = streamBuffer.toString();
            }
            // An empty stream still counts as success and is reported with a placeholder.
            if (full.length() == 0)
                full = "（无输出）";
            onFinishedSuccess(full);
        }
    }

    @Override
    public void onException(ChatService chatService, ChatRequest request, Exception e) {
        // A null exception gets a fixed message instead of a class name.
        onFinishedError(e == null ? "未知异常" : (e.getClass().getSimpleName() + ": " + e.getMessage()));
    }

    @Override
    public void onError(ChatService chatService, ChatRequest request, ChatResponseError error) {
        // The server message is appended only when present; errors while reading it fall back to
        // the fixed text.
        String msg = "服务端错误";
        try {
            if (error != null && error.getMessage() != null)
                msg += ": " + error.getMessage();
        } catch (Throwable e) {
        }
        onFinishedError(msg);
    }

    /**
     * Returning false reports that this listener handled no tool calls.
     */
    @Override
    public boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response) {
        // Agent 不实现工具调用
        return false;
    }

    @Override
    public void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response,
            ToolCall toolCall, ChatMessage toolMessage) {
        // no-op
    }

    // ═══════════════════════════════════════════════
    // 工具方法
    // ═══════════════════════════════════════════════

    private List<Actor> allActors() {
        // Returns an empty list when the agent has no scene.
        List<Actor> list = new ArrayList<Actor>();
        Scene s = getScene();
        if (s == null)
            return list;
        list.addAll(s.getActorList());
        // defaultActorList 是 private 字段，通过反射读取
        try {
            // Reading the private defaultActorList adds actors that getActorList may leave out; if
            // the reflection fails, only the public list is used.
            Field f = Scene.class.getDeclaredField("defaultActorList");
            f.setAccessible(true);
            Object v = f.get(s);
            if (v instanceof List) {
                // contains skips actors already taken from the public list, so none appears twice.
                for (Object o : (List<?>) v)
                    if (o instanceof Actor && !list.contains(o))
                        list.add((Actor) o);
            }
        } catch (Throwable e) {
        }
        return list;
    }

    private List<WorldTask> allTasks() {
        List<WorldTask> list = new ArrayList<WorldTask>();
        // Tasks are found among all actors by type, in the order allActors returns them.
        for (Actor a : allActors()) {
            if (a instanceof WorldTask)
                list.add((WorldTask) a);
        }
        return list;
    }

    /**
     * This search takes the first available task and applies no cooldown check.
     */
    private WorldTask findAvailableTask() {
        for (WorldTask t : allTasks()) {
            if (t.isAvailable())
                return t;
        }
        return null;
    }

    /**
     * Matching is by exact name, and the first match in scene order wins.
     */
    private WorldTask findTask(String taskName) {
        if (taskName == null)
            return null;
        for (WorldTask t : allTasks())
            if (taskName.equals(t.getName()))
                return t;
        return null;
    }

    // ═══════════════════════════════════════════════
    // 供面板 / 测试读取
    // ═══════════════════════════════════════════════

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

    public boolean isUseLLM() {
        return useLLM;
    }

    public void setUseLLM(boolean useLLM) {
        this.useLLM = useLLM;
    }

    /**
     * A new LinkedHashMap is built on each call, so its keys keep this order and the pos array is
     * new each time.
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
