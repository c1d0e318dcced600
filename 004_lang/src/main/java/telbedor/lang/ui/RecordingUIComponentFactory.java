package telbedor.lang.ui;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * 装饰器 —— 包装一个基础 {@link UIComponentFactory} 并产出能记录每次操作到 sink 的
 * {@link RecordingUIComponent}。
 *
 * <p>每个创建出来的组件都会立即分配一个 {@code cid}，并向 sink 发出一个 {@code create} 事件。
 */
public class RecordingUIComponentFactory implements UIComponentFactory {
    /** 单调递增的 cid 分配器。*/
    private static final AtomicLong ID_SEQ = new AtomicLong(0L);

    /**
     * sink may be null. Components are then still wrapped and given cids, but nothing is recorded.
     */
    private final UIComponentFactory delegate;
    private final Consumer<Map<String, Object>> sink;

    public RecordingUIComponentFactory(UIComponentFactory delegate,
            Consumer<Map<String, Object>> sink) {
        this.delegate = delegate;
        this.sink = sink;
    }

    /** 类级辅助方法:返回一个新的组件 id(单调递增)。*/
    public static String nextId() {
        // The counter is static, so cids are unique across all factories in the JVM. The first
        // call yields "u1", the next "u2".
        return "u" + ID_SEQ.incrementAndGet();
    }

    /** 包内辅助方法:向 sink 发送一个事件;在 sink 或 event 为 null 时为 no-op。*/
    void emit(Map<String, Object> event) {
        if (sink != null && event != null) sink.accept(event);
    }

    // ========== UIComponentFactory SPI ==========

    @Override
    public UIComponent createUIComponent(String tagName) {
        // A top-level component has no parent, so its create event has no parentCid.
        return createChild(null, tagName);
    }

    UIComponent createChild(RecordingUIComponent parent, String tagName) {
        UIComponent real;
        if (parent == null) {
            real = delegate.createUIComponent(tagName);
        } else {
            real = parent.getDelegate().createChild(tagName);
        }
        // If the real factory or parent yields null, null is returned, no cid is used and no event
        // is emitted.
        if (real == null) return null;
        // The cid is assigned before the create event, so that event and all later events for this
        // component share it.
        RecordingUIComponent component = new RecordingUIComponent(this, real, nextId(), tagName);
        // 发射 `create`;有父组件时附带 parentCid。
        if (sink != null) {
            Map<String, Object> event = UiEvents.event(component.getId(), "create");
            event.put("tag", tagName == null ? "div" : tagName);
            if (parent != null) event.put("parentCid", parent.getId());
            sink.accept(event);
        }
        return component;
    }
}
