/*
 * Provides the shared bookkeeping for a monitorable source: registered listeners, top-level
 * monitor items, a central log list and a running flag, all held in thread-safe lists. Every
 * change that matters is turned into a MonitorEvent and pushed through fireMonitorEvent, which
 * picks the listener callback by event type under one lock. start and stop flip the flag
 * atomically and wrap the subclass hooks onStart and onStop with STARTED and STOPPED events.
 * Subclasses add their own start and stop logic and may use the protected helpers to update, clear
 * or fire events asynchronously.
 */
package telbedor.lang.util.monitoring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 实现Monitorable接口的抽象监控实现类
 * 提供监控项和日志的基本管理功能，监听器管理，事件触发机制等
 */
public abstract class AbstractMonitorable implements Monitorable {

    // 监听器列表
    private final List<MonitorListener> listeners = new CopyOnWriteArrayList<>();

    // 监控项列表
    private final List<MonitorItem> monitorItems = new CopyOnWriteArrayList<>();

    // 日志列表 - 集中管理所有日志数据
    private final List<LogEntry> allLogs = new CopyOnWriteArrayList<>();

    // 运行状态
    private final AtomicBoolean running = new AtomicBoolean(false);

    // 事件锁
    private final Object eventLock = new Object();

    /**
     * A null listener is ignored. A listener already present, judged by equals, is not added a
     * second time, so it gets one callback per event.
     */
    @Override
    public void addMonitorListener(MonitorListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeMonitorListener(MonitorListener listener) {
        // Removing a listener that is not registered, or null, leaves the list unchanged.
        listeners.remove(listener);
    }

    /**
     * Returns a read-only view, so subclasses can iterate the listeners but cannot change them
     * except through add and remove.
     */
    protected List<MonitorListener> getListeners() {
        return Collections.unmodifiableList(listeners);
    }

    @Override
    public void addMonitorItem(MonitorItem item) {
        // MonitorItem does not override equals, so the duplicate check compares identity.
        // ITEM_ADDED fires only when the item is really added. The MonitorItem constructor calls
        // this method, so every new item fires ITEM_ADDED before its constructor returns.
        if (item != null && !monitorItems.contains(item)) {
            monitorItems.add(item);
            fireMonitorEvent(MonitorEvent.Type.ITEM_ADDED, item, null);
        }
    }

    @Override
    public void removeMonitorItem(MonitorItem item) {
        // ITEM_REMOVED fires only if the item was present. Removing an unknown item or null fires
        // nothing.
        if (monitorItems.remove(item)) {
            fireMonitorEvent(MonitorEvent.Type.ITEM_REMOVED, item, null);
        }
    }

    @Override
    public List<MonitorItem> getMonitorItems() {
        return Collections.unmodifiableList(monitorItems);
    }

    /**
     * 添加日志入口
     * @param logEntry 日志入口
     */
    public void addLogEntry(LogEntry logEntry) {
        // A null entry is ignored. A non-null entry is stored first, so a listener reacting to
        // LOG_ADDED already finds it in getAllLogs.
        if (logEntry != null) {
            allLogs.add(logEntry);
            // 触发日志添加事件
            fireMonitorEvent(MonitorEvent.Type.LOG_ADDED, null, logEntry);
        }
    }

    /**
     * 批量添加日志
     * @param logEntries 日志列表
     */
    public void addLogEntries(List<LogEntry> logEntries) {
        if (logEntries != null && !logEntries.isEmpty()) {
            // The whole batch is stored before any event fires. Listeners get one LOG_ADDED per
            // entry in list order, and each of them can already see every entry of the batch.
            allLogs.addAll(logEntries);
            // 触发每个日志的添加事件
            for (LogEntry logEntry : logEntries) {
                fireMonitorEvent(MonitorEvent.Type.LOG_ADDED, null, logEntry);
            }
        }
    }

    @Override
    public List<LogEntry> getAllLogs() {
        return Collections.unmodifiableList(allLogs);
    }

    @Override
    public void start() {
        // compareAndSet lets exactly one caller move the flag from false to true, so repeated or
        // concurrent start calls fire STARTED and run onStart once. Listeners hear STARTED before
        // the subclass work begins.
        if (running.compareAndSet(false, true)) {
            fireMonitorEvent(MonitorEvent.Type.STARTED, null, null);
            onStart();
        }
    }

    @Override
    public void stop() {
        // This mirrors start in reverse order: onStop runs first, and STOPPED is announced after
        // the subclass has stopped. Calling stop while not running does nothing.
        if (running.compareAndSet(true, false)) {
            onStop();
            fireMonitorEvent(MonitorEvent.Type.STOPPED, null, null);
        }
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public void fireMonitorEvent(MonitorEvent.Type eventType, MonitorItem item, LogEntry logEntry) {
        // The lock serializes dispatch, so events fired from different threads never interleave
        // their callbacks. A listener that fires another event on the same thread re-enters the
        // lock, because Java monitors are reentrant.
        synchronized (eventLock) {
            MonitorEvent event = new MonitorEvent(this, eventType, item, logEntry);

            // The copy-on-write list iterates over a snapshot, so listeners added or removed
            // during dispatch do not affect this round.
            for (MonitorListener listener : listeners) {
                // An exception thrown by one listener is printed to standard error, and the
                // remaining listeners are still notified.
                try {
                    // TASK_STARTED and TASK_STOPPED have no case here, so firing them reaches no
                    // listener method.
                    switch (eventType) {
                        case STARTED:
                            listener.onStarted(event);
                            break;
                        case STOPPED:
                            listener.onStopped(event);
                            break;
                        case ITEM_ADDED:
                            listener.monitorItemCreated(event);
                            break;
                        case ITEM_UPDATED:
                            listener.monitorItemUpdated(event);
                            break;
                        case ITEM_REMOVED:
                            listener.monitorItemRemoved(event);
                            break;
                        case LOG_ADDED:
                            listener.logEntryAdded(event);
                            break;
                    }
                } catch (Exception e) {
                    // 记录监听器异常但不中断事件分发
                    System.err.println("Error notifying listener: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 异步触发事件
     */
    protected void fireMonitorEventAsync(MonitorEvent.Type eventType, MonitorItem item, LogEntry logEntry) {
        // Each call starts a new thread and returns at once. The event is still dispatched under
        // the same lock, but its order relative to other events is not fixed.
        new Thread(() -> {
            fireMonitorEvent(eventType, item, logEntry);
        }).start();
    }

    /**
     * 更新监控项
     * @param item 监控项
     */
    protected void updateMonitorItem(MonitorItem item) {
        // Only items registered with this source produce ITEM_UPDATED. Unknown items and null are
        // ignored.
        if (item != null && monitorItems.contains(item)) {
            fireMonitorEvent(MonitorEvent.Type.ITEM_UPDATED, item, null);
        }
    }

    /**
     * 清空所有监控项
     */
    protected void clearMonitorItems() {
        // Each item goes through removeMonitorItem on its own, so listeners get one ITEM_REMOVED
        // per item rather than a single bulk event.
        List<MonitorItem> itemsToRemove = new ArrayList<>(monitorItems);
        for (MonitorItem item : itemsToRemove) {
            removeMonitorItem(item);
        }
    }

    /**
     * 清空所有日志
     */
    protected void clearAllLogs() {
        // Unlike item removal, clearing the logs fires no event.
        allLogs.clear();
    }

    /**
     * 子类实现的启动逻辑
     */
    protected abstract void onStart();

    /**
     * 子类实现的停止逻辑
     */
    protected abstract void onStop();
}
