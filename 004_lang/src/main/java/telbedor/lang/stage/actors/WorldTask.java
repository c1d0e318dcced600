/*
 * Holds one blackboard task as a scene actor. A create action builds it from a thing's name,
 * content and position, and agents then move it through claim, complete or fail. A task is
 * available only while it has no claimant, is not done and has no error. Only claim checks
 * availability, and it does so under the object lock. Its per-frame action does nothing.
 */
package telbedor.lang.stage.actors;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.stage.AbstractActor;
import telbedor.lang.stage.Scene;

/**
 * Blackboard 任务演员 —— 挂在场景上的任务条目。
 *
 * 每个任务是一个 AbstractActor：
 *   - `content` 是任务内容纯文本
 *   - `claimedBy` 记录认领该任务的 agent 名字
 *   - `result` 是完成时的文本结果，留给发布者/下游查看
 *   - `done` 是任务完成态；失败走 `error` 字段
 *
 * agent 之间不用通信——它们只观察场景里的 WorldTask actor：
 *   claim → 抢；complete → 写 result + 标 done；fail → 写 error。
 */
public class WorldTask extends AbstractActor {

	private String content;

	/**
	 * Volatile because agents read these through plain getters while other threads write them
	 * under the lock; claimedAt and doneAt stay 0 until the matching call sets them.
	 */
	private volatile String claimedBy;
	private volatile String result;
	private volatile boolean done;
	private volatile String error;
	private volatile float posX;
	private volatile float posZ;
	private final long createdAt = System.currentTimeMillis();
	private volatile long claimedAt;
	private volatile long doneAt;

	public WorldTask(String name, Scene scene) {
		super(name, scene);
	}

	/**
	 * The create action of a task thing: content and posX/posZ come from its attributes.
	 */
	public static WorldTask create(ActionContext actionContext) {
		// A thing without posX or posZ attributes is placed at 0 on that axis.
		Thing self = (Thing) actionContext.getObject("self");
		WorldTask task = new WorldTask(self.getMetadata().getName(), (Scene) actionContext.getObject("scene"));
		task.setContent(self.getString("content"));
		task.setPosition(self.getFloat("posX", 0), self.getFloat("posZ", 0));
		return task;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	// ===== 认领 / 完成语义 =====

	public boolean isAvailable() {
		return claimedBy == null && !done && error == null;
	}

	/**
	 * Check and set happen under one lock, so when two agents call at once the first sets
	 * claimedBy and the second sees isAvailable false and gets false.
	 */
	public synchronized boolean claim(String agentName) {
		if (!isAvailable()) {
			return false;
		}
		this.claimedBy = agentName;
		this.claimedAt = System.currentTimeMillis();
		return true;
	}

	public synchronized void complete(String result) {
		this.result = result;
		this.done = true;
		this.doneAt = System.currentTimeMillis();
	}

	/**
	 * Leaves done false, so callers tell failure from success by a non-null error; doneAt is
	 * stamped either way.
	 */
	public synchronized void fail(String error) {
		this.error = error;
		this.doneAt = System.currentTimeMillis();
	}

	// ===== getters =====

	public String getClaimedBy() {
		return claimedBy;
	}

	@Override
	public String getResult() {
		return result;
	}

	public boolean isDone() {
		return done;
	}

	public String getError() {
		return error;
	}

	public float getPosX() {
		return posX;
	}

	public float getPosZ() {
		return posZ;
	}

	public void setPosition(float x, float z) {
		this.posX = x;
		this.posZ = z;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public long getClaimedAt() {
		return claimedAt;
	}

	public long getDoneAt() {
		return doneAt;
	}

	// ===== AbstractActor implementation =====

	@Override
	public Object doAction(float delta) {
		// Pure data holder — the actor itself doesn't animate.
		return null;
	}

	@Override
	public String getLabel() {
		return content == null ? name : content; // null-aware
	}

	@Override
	public String getDescription() {
		return "task: " + content;
	}

	@Override
	public String getIcon() {
		return null;
	}

	@Override
	public String toString() {
		return "WorldTask[" + name + ", available=" + isAvailable() + ", claimedBy=" + claimedBy + ", done=" + done
				+ "]";
	}
}
