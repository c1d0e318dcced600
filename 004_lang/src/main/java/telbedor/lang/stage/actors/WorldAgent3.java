/*
 * Drives one world agent frame by frame. Each frame, realDoAction steps a state machine: an idle
 * agent picks an open WorldTask, walks to it, claims it and starts a chat request. The agent then
 * thinks while the reply streams in, ends as done or blocked, holds that state for some frames and
 * walks home. Chat callbacks only act on the request stored in currentRequest. They write the
 * streamed text into the bubble and the final text into the task through onFinishedSuccess or
 * onFinishedError. Display state lives in volatile fields, so getters and getStateMap see values
 * written by other threads.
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

public class WorldAgent3 extends AbstractThingTaskActor<String, String> implements ChatListener {

    /**
     * Values held in agentState. realDoAction picks its branch from them, and getStateMap reports
     * them under "state".
     */
    public static final String ST_IDLE   = "idle";
    public static final String ST_THINKING = "thinking";
    public static final String ST_DONE   = "done";
    public static final String ST_BLOCKED= "blocked";

    /**
     * Walking states. realDoAction checks these before any other state, so a walking agent neither
     * thinks nor picks tasks.
     */
    public static final String ST_MOVING   = "moving";
    public static final String ST_RETURNING= "returning";

    private volatile String agentState = ST_IDLE;
    private volatile String intent;
    private volatile String bubble = "";
    private volatile String lastResult;
    private volatile String lastError;
    private volatile String claimedTaskName;
    /**
     * Frames spent in THINKING, reset to zero by claimAndStart and shown in the placeholder
     * bubble.
     */
    private volatile int thinkFrames;
    private volatile long thinkStartTime;
    /**
     * Countdown that keeps DONE or BLOCKED on screen. It is loaded from stateHold when a request
     * finishes and reduced by one each frame.
     */
    private volatile int stateHoldFrames = 0;

    /**
     * Sleep length used by executeSimulated.
     */
    private long simulatedThinkMillis = 3000;
    /**
     * Selects executeByLLM or executeSimulated in execute.
     */
    private boolean useLLM = true;
    private ChatService chatService;
    /**
     * Identity of the request this agent waits on. Every ChatListener callback compares by
     * reference and returns early on a mismatch. Finishing sets it to null, so late callbacks for
     * a closed request do nothing.
     */
    private volatile ChatRequest currentRequest;
    /**
     * Holds the streamed pieces and also serves as their lock. It is cleared before each new
     * request, so text from the previous task never leaks in.
     */
    private final StringBuilder streamBuffer = new StringBuilder();

    // 世界坐标
    private float posX, posY, posZ;
    private int completedCount = 0;

    // ---- 移动 ----
    private float homeX, homeZ;   // 出生点，做完返回
    private volatile float targetX, targetZ;
    /**
     * Speed in units per second. The frame delta is in milliseconds, so at 3 and delta 16 one step
     * is 3*16/1000 = 0.048.
     */
    private float moveSpeed = 3.0f;     // 米/秒
    /**
     * Set while walking toward a task. On arrival, doMoving looks the task up by this name and
     * clears it.
     */
    private volatile String headingToTask; // 正在跑向的任务名，到点时要 claim

    /**
     * Only the exact value "nearest" switches strategy. Any other string gives the sequence order.
     */
    private String claimStrategy = "sequence"; // sequence | nearest

    // ---- 任务冷却 ----
    private final Map<String,Long> failedTasks = new ConcurrentHashMap<>();
    /**
     * How long a task stays skipped after a lost claim. Entries older than four times this are
     * pruned once more than 8 are stored.
     */
    private long claimCooldownMillis = 3000;

    /**
     * Path of the person Thing whose ChatAgent does the work. When null or not found,
     * startByChatAgent falls back to start(content).
     */
    private String personPath;
    private volatile ChatAgent currentChatAgent;

    public WorldAgent3(Thing self, Scene scene) { this(null, self, scene, null); }

    public WorldAgent3(String name, Thing self, Scene scene) { this(name, self, scene, null); }

    /**
     * Reads optional settings from the Thing. Numeric settings apply only when positive, so zero
     * or missing keeps the defaults. useLLM turns off only for the text "false" in any case; any
     * other non-empty text turns it on.
     */
    public WorldAgent3(String name, Thing self, Scene scene, String personPath) {
        super(scene, self);
        this.personPath = personPath;
        if (name != null && name.length() > 0) this.name = name;
        this.selfControlStatus = true;

        posX = self.getFloat("posX", 0f);
        posY = self.getFloat("posY", 0f);
        posZ = self.getFloat("posZ", 0f);

        int sim = self.getInt("simulatedThinkMillis", 0);
        if (sim > 0) simulatedThinkMillis = sim;
        String m = self.getString("useLLM");
        if (m != null && m.length() > 0) useLLM = !"false".equalsIgnoreCase(m);

        int hold = self.getInt("stateHoldFrames", 0);
        // stateHold is declared below with 20. Field initializers run before this body, so a
        // configured value replaces the 20 rather than being reset by it.
        if (hold > 0) stateHold = hold;

        // 出生点 = 初始坐标
        homeX = posX; homeZ = posZ;
        float sp = self.getFloat("moveSpeed", 0f);
        if (sp > 0) moveSpeed = sp;
        String cs = self.getString("claimStrategy");
        if (cs != null && cs.length() > 0) claimStrategy = cs;
        int cd = self.getInt("claimCooldownMillis", 0);
        if (cd > 0) claimCooldownMillis = cd;
    }

    /**
     * Setters ignore non-positive speeds and empty strategies, so moveSpeed stays positive through
     * these paths.
     */
    public void setMoveSpeed(float v) { if (v > 0) moveSpeed = v; }
    public void setClaimStrategy(String s) { if (s != null && s.length()>0) claimStrategy = s; }
    public String getClaimStrategy() { return claimStrategy; }

    private int stateHold = 20;

    /**
     * Runs once per frame. Only the idle path can pick a new task, and each branch returns null.
     */
    @Override
    public Object realDoAction(float delta) {
        // 移动/返回优先处理
        if (ST_MOVING.equals(agentState)) return doMoving(delta);
        if (ST_RETURNING.equals(agentState)) return doReturning(delta);

        // The bubble is refreshed every frame while the reply is pending, and thinkFrames counts
        // those frames.
        if (ST_THINKING.equals(agentState)) {
            thinkFrames++;
            long elapsed = System.currentTimeMillis() - thinkStartTime;
            String partial = getBubble();
            // Keeps streamed text already in the bubble. The frame and seconds counter shows only
            // while the bubble is empty or still holds the claim text or the thinking placeholder.
            if (partial != null && !partial.isEmpty() && !partial.startsWith("思考中") && !partial.startsWith("认领：")) {
                bubble = partial;
            } else {
                bubble = "思考中… 第 " + thinkFrames + " 帧 / 已 " + (elapsed / 1000.0) + "s";
            }
            return null;
        }

        // Waits stateHoldFrames frames first. Then it walks home if more than 0.3 away, for
        // example at distance 0.5, or goes straight to IDLE if already home.
        if (ST_DONE.equals(agentState) || ST_BLOCKED.equals(agentState)) {
            if (stateHoldFrames > 0) { stateHoldFrames--; return null; }
            intent = null;
            // 任务做完，如果不在家就返回（仅当可以移动）
            if (moveSpeed > 0 && dist(posX,posZ,homeX,homeZ) > 0.3f) {
                targetX = homeX; targetZ = homeZ;
                agentState = ST_RETURNING;
                bubble = "返回自己的位置";
            } else {
                agentState = ST_IDLE;
                bubble = "";
            }
            return null;
        }

        // idle：找最近/顺序的可用任务 → 启动移动
        WorldTask task = pickTaskForClaim();
        if (task != null) {
            // With a non-positive speed the agent claims at once without walking.
            if (moveSpeed <= 0) {
                // 不能移动：退化为瞬间认领
                claimAndStart(task);
            } else {
                headingToTask = task.getName();
                targetX = task.getPosX(); targetZ = task.getPosZ();
                intent = task.getContent();
                bubble = "前往：" + intent;
                agentState = ST_MOVING;
            }
        } else {
            // The waiting text replaces an empty bubble or any leftover text while idle with no
            // intent. This includes the "late" message set by doMoving, shown for one frame.
            if (bubble == null || bubble.isEmpty() || (ST_IDLE.equals(agentState) && intent == null)) {
                bubble = "（空闲，等待任务）";
            }
        }
        return null;
    }

    /**
     * Moves one step straight toward the target. Arrival counts when the remaining distance fits
     * in one step or is under 0.35. For example, at d = 0.5 with step 0.048 the agent keeps
     * walking.
     */
    private Object doMoving(float delta) {
        float step = moveSpeed * delta / 1000f;
        float dx = targetX - posX, dz = targetZ - posZ;
        float d = (float) Math.sqrt(dx * dx + dz * dz);
        if (d <= step || d < 0.35f) {
            // 到达
            WorldTask t = findTask(headingToTask);
            headingToTask = null;
            // Snaps onto the task spot only when the claim succeeds.
            if (t != null && claimAndStart(t)) {
                posX = targetX; posZ = targetZ;
                return null;
            }
            // 认领失败（被别人抢先）：晚一步，反向挤一点，回空闲
            float backDist = 1.4f;
            float hx = homeX - targetX, hz = homeZ - targetZ;
            float hd = (float) Math.sqrt(hx * hx + hz * hz);
            if (hd > 0.01f) {
                posX = targetX + hx / hd * backDist;
                posZ = targetZ + hz / hd * backDist;
            } else {
                posX = targetX + backDist;
                posZ = targetZ;
            }
            // The failure time starts the cooldown checked by isCoolingDown, so the same task is
            // not picked again at once.
            if (t != null) failedTasks.put(t.getName(), System.currentTimeMillis());
            agentState = ST_IDLE; intent = null;
            bubble = "晚了一步，换一张";
            return null;
        }
        posX += dx / d * step;
        posZ += dz / d * step;
        bubble = "跑向任务… 剩余 " + String.format("%.1f", d);
        return null;
    }

    /**
     * Same stepping as doMoving with a 0.2 snap distance. The bubble is left as set when the
     * return began.
     */
    private Object doReturning(float delta) {
        float step = moveSpeed * delta / 1000f;
        float dx = homeX - posX, dz = homeZ - posZ;
        float d = (float) Math.sqrt(dx * dx + dz * dz);
        if (d <= step || d < 0.2f) {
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
     * A false claim changes nothing here. THINKING is set before the request starts, so an
     * immediate failure in startByChatAgent can overwrite it with BLOCKED instead of being
     * overwritten.
     */
    private boolean claimAndStart(WorldTask task) {
        if (!task.claim(name)) return false;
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
     * Each failure path reports through onFinishedError, which marks the claimed task failed and
     * blocks the agent.
     */
    private void startByChatAgent(String content) {
        synchronized (streamBuffer) { streamBuffer.setLength(0); }
        try {
            Thing person = personPath == null ? null : World.getInstance().getThing(personPath);
            if (person == null) { start(content); return; }
            ChatAgent ca = ChatAgent.getChatAgent(person);
            if (ca == null || ca.getChatService() == null) {
                onFinishedError("拿不到 ChatAgent 或 ChatService");
                return;
            }
            if (ca.isChatting()) {
                onFinishedError("它上一个任务还没做完");
                return;
            }
            currentChatAgent = ca;
            // The ChatAgent's request is this agent's own; callbacks of other requests on the
            // shared service are ignored.
            currentRequest = ca.getChatRequest();
            ca.getChatService().addChatListener(this);
            ca.request(content);
        } catch (Throwable e) {
            onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Returns an available task not in cooldown, or null. With "nearest", the strict comparison
     * keeps the first of equally distant tasks.
     */
    private WorldTask pickTaskForClaim() {
        long now = System.currentTimeMillis();
        // Pruning runs only above 8 entries. With a cooldown of 3000, entries older than 12000 ms
        // are dropped.
        if (failedTasks.size() > 8) {
            failedTasks.entrySet().removeIf(e -> now - e.getValue() > claimCooldownMillis * 4);
        }
        // nearest 策略：先选最近一张可用且未冷却的
        if ("nearest".equals(claimStrategy)) {
            WorldTask best = null; float bestD = Float.MAX_VALUE;
            for (WorldTask t : allTasks()) {
                if (!t.isAvailable() || isCoolingDown(t.getName(), now)) continue;
                float d = dist(posX, posZ, t.getPosX(), t.getPosZ());
                if (d < bestD) { bestD = d; best = t; }
            }
            return best;
        }
        // sequence 策略：沿用原遍历顺序，但仍跳过冷却中的
        for (WorldTask t : allTasks()) {
            if (t.isAvailable() && !isCoolingDown(t.getName(), now)) return t;
        }
        return null;
    }

    /**
     * Example: a failure 2000 ms ago with a cooldown of 3000 is still cooling. A task never
     * recorded is not.
     */
    private boolean isCoolingDown(String taskName, long now) {
        if (taskName == null) return false;
        Long t = failedTasks.get(taskName);
        return t != null && (now - t) < claimCooldownMillis;
    }

    private static float dist(float x1,float z1,float x2,float z2){
        float dx=x1-x2, dz=z1-z2; return (float) Math.sqrt(dx*dx+dz*dz);
    }

    /**
     * Both paths report their outcome through onFinishedSuccess or onFinishedError as well as
     * returning.
     */
    @Override protected String execute() throws Throwable {
        if (useLLM) return executeByLLM();
        return executeSimulated();
    }

    /**
     * Blocks the calling thread for the whole sleep. After reporting, any error is rethrown.
     */
    private String executeSimulated() throws Throwable {
        try {
            Thread.sleep(simulatedThinkMillis);
            String r = "已处理：「" + getParams() + "」";
            onFinishedSuccess(r);
            return r;
        } catch (Throwable e) { onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage()); throw e; }
    }

    /**
     * Builds a fresh two-message request and returns null. The reply arrives later through the
     * stream callbacks, which match it by currentRequest.
     */
    private String executeByLLM() throws Throwable {
        try {
            ChatService svc = getOrCreateChatService();
            // Keeps the detailed creation error from getOrCreateChatService when there is one.
            if (svc == null) { String msg = lastError != null && lastError.startsWith("创建 ChatService 失败") ? lastError : "没有可用的 ChatService"; onFinishedError(msg); return null; }
            ChatRequest req = new ChatRequest(new java.util.ArrayList<ChatMessage>());
            req.addMessage(ChatMessage.newSystemMessage("你正在一个虚拟世界里工作。请简洁地完成交给你的任务，直接给出结果，不要客套。"));
            req.addMessage(ChatMessage.newUserMessage(makePrompt(getParams())));
            req.setChatService(svc);
            synchronized (streamBuffer) { streamBuffer.setLength(0); }
            currentRequest = req;
            svc.requestStream(req);
            return null;
        } catch (Throwable e) { onFinishedError(e.getClass().getSimpleName() + ": " + e.getMessage()); throw e; }
    }

    private String makePrompt(String task) { return "任务：" + task; }

    /**
     * Returns the cached service, or creates one under a lock with a second check, so only one
     * thread creates it. When the config Thing is missing or yields no ChatService, the field
     * stays null and the next call tries again. The listener is added once, at creation.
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
                    if (o instanceof ChatService) { chatService = (ChatService) o; chatService.addChatListener(this); }
                }
            } catch (Throwable e) { lastError = "创建 ChatService 失败: " + e.getMessage(); }
            return chatService;
        }
    }

    /**
     * Marks the claimed task complete and enters DONE. The bubble shows at most 40 characters; a
     * 50-character result shows its first 40 plus "…". Status 2 is set for the base class.
     */
    private void onFinishedSuccess(String result) {
        this.result = result; lastResult = result; completedCount++;
        WorldTask t = findTask(claimedTaskName);
        if (t != null) t.complete(result);
        agentState = ST_DONE;
        stateHoldFrames = stateHold;
        bubble = "完成：" + (result == null ? "" : (result.length() > 40 ? result.substring(0,40) + "…" : result));
        intent = null; claimedTaskName = null; currentRequest = null;
        status = 2;
    }

    /**
     * The intent is kept here and cleared by realDoAction after the hold frames.
     */
    private void onFinishedError(String msg) {
        lastError = msg;
        WorldTask t = findTask(claimedTaskName);
        if (t != null) t.fail(msg);
        agentState = ST_BLOCKED;
        stateHoldFrames = stateHold;
        bubble = "失败：" + msg;
        claimedTaskName = null; currentRequest = null;
        status = 3;
    }

    @Override public String getName() { return name; }

    /**
     * A missing response or a failing getContent is reported as success with the no-output text.
     */
    @Override public void onResult(ChatService svc, ChatRequest req, ChatResponse resp) {
        if (req != currentRequest) return;
        String content = null; try { content = resp == null ? null : resp.getContent(); } catch (Throwable e) {}
        if (content == null) content = "（无输出）";
        onFinishedSuccess(content);
    }

    /**
     * Only updates the bubble. Completion is left to onStreamRequestFinished. A 100-character
     * buffer shows "…" plus its last 60 characters. Newlines become spaces so the bubble stays on
     * one line. Any exception is swallowed.
     */
    @Override public void onStreamResult(ChatService svc, ChatRequest req, ChatResponse resp, boolean finished) {
        if (req != currentRequest) return;
        try {
            String piece = resp == null ? null : resp.getContent();
            if (piece == null) return;
            synchronized (streamBuffer) {
                streamBuffer.append(piece);
                String all = streamBuffer.toString();
                String tail = all.length() > 60 ? "…" + all.substring(all.length()-60) : all;
                bubble = "生成中：" + tail.replace('\n', ' ');
            }
        } catch (Throwable e) {}
    }

    @Override public void onStreamRequestFinished(ChatService svc, ChatRequest req) {
        // Finishes only while still THINKING and only for this agent's own request, so a finish
        // signal arriving after an error or an earlier success, or for another request, changes
        // nothing.
        if (ST_THINKING.equals(agentState) && req == currentRequest) {
            // Prefers the last non-empty assistant message in the ChatAgent's request. When no
            // ChatAgent is in use, as on the direct service path, the accumulated stream text is
            // used instead.
            String full = null;
            ChatAgent ca = currentChatAgent;
            if (ca != null && ca.getChatRequest() != null && ca.getChatRequest().getMessages() != null) {
                java.util.List<ChatMessage> msgs = ca.getChatRequest().getMessages();
                for (int i = msgs.size() - 1; i >= 0; i--) {
                    ChatMessage m = msgs.get(i);
                    if ("assistant".equals(m.getRole()) && m.getContent() != null && m.getContent().length() > 0) {
                        full = m.getContent(); break;
                    }
                }
            }
            if (full == null) { synchronized (streamBuffer) { full = streamBuffer.toString(); } }
            // An empty reply is still a success, reported with the no-output text.
            if (full.length() == 0) full = "（无输出）";
            onFinishedSuccess(full);
            currentChatAgent = null;
        }
    }

    /**
     * The agent blocks, and the claimed task is failed with the exception's class and message.
     */
    @Override public void onException(ChatService svc, ChatRequest req, Exception e) {
        if (req != currentRequest) return;
        onFinishedError(e == null ? "未知异常" : e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    /**
     * The server message is appended when present. Failures while reading it are ignored.
     */
    @Override public void onError(ChatService svc, ChatRequest req, ChatResponseError error) {
        if (req != currentRequest) return;
        String msg = "服务端错误";
        try { if (error != null && error.getMessage() != null) msg += ": " + error.getMessage(); } catch (Throwable e) {}
        onFinishedError(msg);
    }

    /**
     * Tool calls are declined and their execution notices ignored.
     */
    @Override public boolean onToolCalls(ChatService svc, ChatRequest req, ChatResponse resp) { return false; }
    @Override public void onToolCallExecuted(ChatService svc, ChatRequest req, ChatResponse resp, ToolCall call, ChatMessage msg) {}

    /**
     * Merges the public actor list with defaultActorList, skipping duplicates. If reflection
     * fails, only the public list is returned.
     */
    private java.util.List<Actor> allActors() {
        java.util.List<Actor> list = new java.util.ArrayList<Actor>();
        Scene s = getScene(); if (s == null) return list;
        list.addAll(s.getActorList());
        try {
            // defaultActorList 没有公开访问方法，用反射读取
            java.lang.reflect.Field f = Scene.class.getDeclaredField("defaultActorList");
            f.setAccessible(true);
            Object v = f.get(s);
            if (v instanceof java.util.List) {
                for (Object o : (java.util.List<?>) v) if (o instanceof Actor && !list.contains(o)) list.add((Actor) o);
            }
        } catch (Throwable e) {}
        return list;
    }
    /**
     * Builds a new list on each call, in allActors order, so callers can iterate while the scene
     * changes.
     */
    private java.util.List<WorldTask> allTasks() {
        java.util.List<WorldTask> list = new java.util.ArrayList<WorldTask>();
        for (Actor a : allActors()) if (a instanceof WorldTask) list.add((WorldTask) a);
        return list;
    }
    /**
     * Returns the first available task without any cooldown check.
     */
    private WorldTask findAvailableTask() {
        for (WorldTask t : allTasks()) if (t.isAvailable()) return t;
        return null;
    }
    /**
     * Matches by exact name. It returns null for a null name, which happens after a finish clears
     * claimedTaskName.
     */
    private WorldTask findTask(String taskName) {
        if (taskName == null) return null;
        for (WorldTask t : allTasks()) if (taskName.equals(t.getName())) return t;
        return null;
    }

    public String getAgentState() { return agentState; }
    public int getThinkFrames()   { return thinkFrames; }
    public String getIntent()     { return intent; }
    public String getBubble()     { return bubble; }
    public String getLastResult() { return lastResult; }
    public String getLastError()  { return lastError; }
    public int getCompletedCount(){ return completedCount; }
    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    /**
     * Also resets home, so later returns lead to this new spot.
     */
    public void setPosition(float x, float y, float z) { this.posX = x; this.posY = y; this.posZ = z; this.homeX = x; this.homeZ = z; }
    public void moveTo(float x, float z) { this.posX = x; this.posZ = z; }
    public float getHomeX() { return homeX; }
    public float getHomeZ() { return homeZ; }
    public boolean isUseLLM() { return useLLM; }
    public void setUseLLM(boolean useLLM) { this.useLLM = useLLM; }

    /**
     * LinkedHashMap keeps the keys in insertion order. The position array is new on each call.
     */
    public Map<String,Object> getStateMap() {
        Map<String,Object> m = new LinkedHashMap<String,Object>();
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
