/*
 * Tracks one unit of monitored work: its name, status, optional 0 to 100 progress, start and end
 * times, its own logs and a tree of child items. Each item is bound to one Monitorable and
 * registers itself there during construction. start, complete, fail, cancel and setProgress notify
 * that source with ITEM_UPDATED. Plain setters, logs and child links change state without firing
 * any event.
 */
package telbedor.lang.util.monitoring;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监控项
 * 可更新进度, 状态
 * 包含子监控项
 * 包含日志列表
 */
public class MonitorItem {

    /**
     * Every event for this item goes through this source. It must be non-null, or the constructor
     * throws when it registers the item.
     */
    private Monitorable monitorable;

    public enum Status{
        PENDING("待开始"),
        RUNNING("运行中"),
        COMPLETED("已完成"),
        FAILED("失败"),
        CANCELLED("已取消");

        private final String displayName;

        Status(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    // 监控项名称
    private final String name;

    // 任务的开始时间
    private Instant startTime;

    // 任务的结束时间
    private Instant endTime;

    // 任务进度 0-100
    private Integer progress;

    // 任务状态
    private Status status;

    // 运行状态日志 - 只包含当前监控项自身的日志
    private final List<LogEntry> logs;

    // 子监控项列表
    private final List<MonitorItem> children;

    // 父监控项（可选）
    private MonitorItem parent;

    /**
     * All fields are set before the last line registers the item, so the ITEM_ADDED listeners see
     * a PENDING item with no progress. The parent and the times are still unset at that point.
     */
    public MonitorItem(Monitorable monitorable, String name) {
    	this.monitorable = monitorable;
        this.name = name;
        this.status = Status.PENDING;
        this.logs = new CopyOnWriteArrayList<>();
        this.children = new CopyOnWriteArrayList<>();
        this.progress = null; // 默认没有进度
        this.monitorable.addMonitorItem(this);
    }

    public String getName() {
        return name;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public void setStartTime(Instant startTime) {
        this.startTime = startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public void setEndTime(Instant endTime) {
        this.endTime = endTime;
    }

    public Integer getProgress() {
        return progress;
    }

    /**
     * null clears the progress and is accepted. For example, 100 is stored, while -1 or 101 throws
     * before any field changes. ITEM_UPDATED fires on every accepted call, even if the value did
     * not change.
     */
    public void setProgress(Integer progress) {
        if (progress != null && (progress < 0 || progress > 100)) {
            throw new IllegalArgumentException("进度必须在0-100之间");
        }
        this.progress = progress;

        this.monitorable.fireMonitorEvent(MonitorEvent.Type.ITEM_UPDATED, this, null);
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        // Unlike start, complete, fail and cancel, this setter fires no event and leaves both
        // times untouched.
        this.status = status;
    }

    public List<LogEntry> getLogs() {
        return Collections.unmodifiableList(logs);
    }

    public void addLog(LogEntry log) {
        // The entry goes only to this item's list. It does not reach the source's central log list
        // and fires no LOG_ADDED.
        this.logs.add(log);
    }

    public List<MonitorItem> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public void addChild(MonitorItem child) {
        // The parent link is set before the child is added to the list, so both sides of the
        // relation are updated here. The child's own registration with the source is not touched.
        child.parent = this;
        this.children.add(child);
    }

    public void removeChild(MonitorItem child) {
        this.children.remove(child);
        child.parent = null;
    }

    public MonitorItem getParent() {
        return parent;
    }

    /**
     * 检查是否有进度信息
     */
    public boolean hasProgress() {
        return progress != null;
    }

    /**
     * 检查是否正在运行
     */
    public boolean isRunning() {
        return status == Status.RUNNING;
    }

    /**
     * 检查是否已完成
     */
    public boolean isCompleted() {
        return status == Status.COMPLETED;
    }

    /**
     * 检查是否失败
     */
    public boolean isFailed() {
        return status == Status.FAILED;
    }

    /**
     * 开始监控项（设置运行状态和开始时间）
     */
    public void start() {
        // Restarting resets endTime to null, so a rerun is timed from the new start.
        this.status = Status.RUNNING;
        this.startTime = Instant.now();
        this.endTime = null;
        this.monitorable.fireMonitorEvent(MonitorEvent.Type.ITEM_UPDATED, this, null);
    }

    /**
     * 完成监控项（设置完成状态和结束时间）
     */
    public void complete() {
        this.status = Status.COMPLETED;
        // startTime is kept, so the span from startTime to endTime gives the run time. The same
        // holds for fail and cancel.
        this.endTime = Instant.now();
        this.monitorable.fireMonitorEvent(MonitorEvent.Type.ITEM_UPDATED, this, null);
    }

    /**
     * 监控项失败（设置失败状态和结束时间）
     */
    public void fail() {
        this.status = Status.FAILED;
        this.endTime = Instant.now();
        this.monitorable.fireMonitorEvent(MonitorEvent.Type.ITEM_UPDATED, this, null);
    }

    /**
     * 取消监控项（设置取消状态和结束时间）
     */
    public void cancel() {
        this.status = Status.CANCELLED;
        this.endTime = Instant.now();
        this.monitorable.fireMonitorEvent(MonitorEvent.Type.ITEM_UPDATED, this, null);
    }

    /**
     * 获取自身的日志（不包括子项日志）
     */
    public List<LogEntry> getOwnLogs() {
        return getLogs();
    }

    /**
     * 获取所有子孙监控项（递归获取）
     */
    public List<MonitorItem> getAllDescendants() {
        // Walks the tree depth first and puts each child before its own descendants. For example,
        // if A has children B and D, and B has child C, then A returns [B, C, D].
        List<MonitorItem> descendants = new ArrayList<>();
        for (MonitorItem child : children) {
            descendants.add(child);
            descendants.addAll(child.getAllDescendants());
        }
        return descendants;
    }

    /**
     * 检查是否有子项
     */
    public boolean hasChildren() {
        return !children.isEmpty();
    }
}
