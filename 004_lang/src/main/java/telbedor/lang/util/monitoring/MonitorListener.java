package telbedor.lang.util.monitoring;

import java.util.EventListener;

/**
 * 任务监控监听器接口
 * 支持接收不同类型事件的特定消息体
 */
public interface MonitorListener extends EventListener {

    /**
     * 监控开始事件回调
     * @param event 监控事件对象
     */
    void onStarted(MonitorEvent event);

    /**
     * 监控停止事件回调
     * @param event 监控事件对象
     */
    void onStopped(MonitorEvent event);

    /**
     * 监控项新建事件回调
     * @param event 监控事件对象，event.getItem()获取监控项
     */
    void monitorItemCreated(MonitorEvent event);

    /**
     * 监控项更新事件回调
     * @param event 监控事件对象，event.getItem()获取监控项
     */
    void monitorItemUpdated(MonitorEvent event);

    /**
     * 监控项删除事件回调
     * @param event 监控事件对象，event.getItem()获取监控项
     */
    void monitorItemRemoved(MonitorEvent event);

    /**
     * 日志新增事件回调
     * @param event 监控事件对象，event.getLogEntry()获取日志条目
     */
    void logEntryAdded(MonitorEvent event);

    /**
     * 默认的异步事件处理
     * 子类可以选择重写此方法以实现异步处理
     */
    default void handleEventAsync(MonitorEvent event, Runnable runnable) {
        // The default runs inline on the calling thread. Override it to hand the work to another
        // executor.
        runnable.run();
    }
}
