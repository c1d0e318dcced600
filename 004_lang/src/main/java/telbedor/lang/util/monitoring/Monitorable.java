package telbedor.lang.util.monitoring;

import java.util.List;

/**
 * 监控可视化接口
 * 定义监控项的基本操作，支持监听器模式
 */
public interface Monitorable {

    // 添加监听器
    void addMonitorListener(MonitorListener listener);
    // 移除监听器
    void removeMonitorListener(MonitorListener listener);

    // 获取监控项列表
    List<MonitorItem> getMonitorItems();

    // 启动和停止
    void start();
    /**
     * start and stop bracket the monitor's run. fireMonitorEvent is public because MonitorItem
     * fires its own ITEM_UPDATED events through this interface.
     */
    void stop();
    boolean isRunning();

    // 获取所有日志列表
    List<LogEntry> getAllLogs();

    /**
     * 添加监控项
     * @param item 监控项
     */
    public void addMonitorItem(MonitorItem item);

    /**
     * 移除监控项
     * @param item 监控项
     */
    public void removeMonitorItem(MonitorItem item);

    /**
     * 触发事件通知
     * @param eventType 事件类型
     * @param item 监控项
     * @param logEntry 日志条目
     */
    public void fireMonitorEvent(MonitorEvent.Type eventType, MonitorItem item, LogEntry logEntry);
}
