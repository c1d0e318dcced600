package telbedor.lang.util.monitoring;

import java.time.Instant;
import java.util.EventObject;

/**
 * 任务监控事件定义类
 * 支持日志事件和不同类型的事件携带不同消息体
 */
public class MonitorEvent extends EventObject {

    /**
     * 事件类型枚举
     */
    public enum Type {
        STARTED,        // 监控开始事件
        STOPPED,        // 监控停止事件
        /**
         * AbstractMonitorable's dispatch has no listener method for these two types.
         */
        TASK_STARTED,   // 任务开始执行事件
        TASK_STOPPED,   // 任务执行结束事件
        ITEM_ADDED,     // 监控项新建事件
        ITEM_UPDATED,   // 监控项更新事件
        ITEM_REMOVED,   // 监控项删除事件
        LOG_ADDED       // 日志新增事件
    }

    private final Type type;
    private final Instant timestamp;
    /**
     * Null for STARTED, STOPPED and LOG_ADDED events.
     */
    private final MonitorItem item; // 对应的监控项
    /**
     * Null for every event type except LOG_ADDED.
     */
    private final LogEntry logEntry; // 对应的日志条目（LOG_ADDED事件）

    /**
     * 构造函数
     * @param source 事件源
     * @param type 事件类型
     * @param item 对应的监控项
     * @param logEntry 对应的日志条目
     */
    public MonitorEvent(Object source, Type type, MonitorItem item, LogEntry logEntry) {
        // EventObject throws IllegalArgumentException on a null source.
        super(source);
        this.type = type;
        // This is the time the event was created, which can be later than the log entry's own
        // timestamp.
        this.timestamp = Instant.now();
        this.item = item;
        this.logEntry = logEntry;
    }

    /**
     * 获取事件类型
     * @return Type
     */
    public Type getType() {
        return type;
    }

    /**
     * 获取事件时间
     * @return Instant
     */
    public Instant getTimestamp() {
        return timestamp;
    }

    /**
     * 获取对应的监控项
     * @return MonitorItem
     */
    public MonitorItem getItem() {
        return item;
    }

    /**
     * 获取对应的日志条目
     * @return LogEntry
     */
    public LogEntry getLogEntry() {
        return logEntry;
    }

    @Override
    public String toString() {
        return "MonitorEvent{" +
                "type=" + type +
                ", timestamp=" + timestamp +
                ", item='" + item + '\'' +
                ", source=" + getSource() +
                ", logEntry=" + logEntry +
                '}';
    }
}
