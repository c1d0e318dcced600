/*
 * Wraps a real UIComponent so that each visible change also produces an event map: for content,
 * media, progress, enabled, visible, loading, clear and dialog calls it first builds an event
 * tagged with this wrapper's id and the operation name, hands it to the owning factory's sink, and
 * only then forwards the call to the delegate. Getters and the data, Thing, ActionContext,
 * scrollToBottom, destroy and findById calls go straight to the delegate with no event. Dialog
 * callbacks are wrapped so the user's answer is emitted as a "result" event before the caller's
 * own callback runs. Child creation loops back through the factory so children are wrapped and
 * announced too.
 */
package telbedor.lang.ui;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * 一个 UIComponent 包装器，在把操作转发给真实组件的同时，把代表该操作的 UI 事件写入一个 sink。它持有
 * 已分配的 cid。
 */
public class RecordingUIComponent implements UIComponent {
    /**
     * Owning factory: it holds the sink that emit writes to and builds wrapped children in
     * createChild.
     */
    private final RecordingUIComponentFactory factory;
    /**
     * The real component every call ends at; structural queries return its answers unchanged, so
     * parents, children and findById results are the real, unwrapped components and calls made on
     * them are not recorded.
     */
    private final UIComponent delegate;
    /**
     * Assigned by the factory as "u" followed by a global counter, e.g. "u1", "u2"; it is the same
     * value the factory put in this component's create event and is placed in every event this
     * wrapper emits.
     */
    private final String id;
    /**
     * May be null; getName then reports "div", the same default the factory writes into the create
     * event's tag.
     */
    private final String tagName;

    /**
     * Package-private, so only code in this package, such as RecordingUIComponentFactory which
     * assigns the id and emits the create event, builds these.
     */
    RecordingUIComponent(RecordingUIComponentFactory factory, UIComponent delegate,
            String id, String tagName) {
        this.factory = factory;
        this.delegate = delegate;
        this.id = id;
        this.tagName = tagName;
    }

    /**
     * Lets the factory reach the real parent so a real child is created under it before being
     * wrapped.
     */
    UIComponent getDelegate() {
        return delegate;
    }

    // ========== 标识 ==========

    @Override
    public String getId() {
        return id;
    }

    // ========== 事件辅助 ==========

    private Map<String, Object> event(String op) {
        // The returned map already carries this id and the operation; with() and the dialog
        // methods add their own keys to it, so UiEvents.event must return a map that accepts put.
        return UiEvents.event(id, op);
    }

    private void emit(Map<String, Object> event) {
        // Delegates to the factory, which drops the event when the sink or the event is null, so a
        // factory built with a null sink just forwards calls.
        factory.emit(event);
    }

    private Map<String, Object> with(String op, String key, Object value) {
        // Builds the common one-argument event, e.g. setText("hi") yields the base event for
        // "setText" plus value = "hi"; the two-argument methods add a second key to the map
        // returned here before emitting it.
        Map<String, Object> event = event(op);
        event.put(key, value);
        return event;
    }

    // ========== 结果投影 ==========

    /**
     * 把某个回调的结果作为 {@code result} 事件发出，值经 {@code UiEvents.resultValue} 转换。
     */
    private void recordResult(Object value) {
        // Called from inside the wrapped dialog callbacks, so a result event appears only when,
        // and each time, the delegate invokes the callback, possibly well after the dialog's own
        // event.
        emit(with("result", "value", UiEvents.resultValue(value)));
    }

    // ========== 标识与组合 ==========

    @Override
    public String getName() {
        // Reports the tag the component was created with rather than the delegate's own name.
        return tagName == null ? "div" : tagName;
    }

    @Override
    public UIComponent getParent() {
        return delegate.getParent();
    }

    @Override
    public List<UIComponent> getChildren() {
        return delegate.getChildren();
    }

    @Override
    public UIComponent createChild(String name) {
        // Goes through the factory rather than the delegate so the new child is wrapped, gets its
        // own id and a create event carrying this component's id as parentCid; the result is null
        // if the real parent returns null.
        return factory.createChild(this, name);
    }

    @Override
    public void destroy() {
        // Emits no event; teardown is left entirely to the delegate.
        delegate.destroy();
    }

    @Override
    public UIComponent findById(String id) {
        return delegate.findById(id);
    }

    // ========== 文本内容 ==========

    @Override
    public UIComponent setText(String text) {
        // The event is emitted before the delegate runs, so it is recorded even when the delegate
        // throws, for example an AbstractUIComponent subclass that does not override setText; the
        // same order holds for every recording method below.
        emit(with("setText", "value", text));
        delegate.setText(text);
        // Returns the wrapper, not the delegate's return value, so chained calls stay recorded.
        return this;
    }

    @Override
    public UIComponent appendText(String text) {
        emit(with("appendText", "value", text));
        delegate.appendText(text);
        return this;
    }

    @Override
    public UIComponent setHtml(String html) {
        emit(with("setHtml", "value", html));
        delegate.setHtml(html);
        return this;
    }

    @Override
    public UIComponent appendHtml(String html) {
        emit(with("appendHtml", "value", html));
        delegate.appendHtml(html);
        return this;
    }

    @Override
    public UIComponent setMarkdown(String markdown) {
        emit(with("setMarkdown", "value", markdown));
        delegate.setMarkdown(markdown);
        return this;
    }

    @Override
    public UIComponent appendMarkdown(String markdown) {
        emit(with("appendMarkdown", "value", markdown));
        delegate.appendMarkdown(markdown);
        return this;
    }

    @Override
    public UIComponent setCode(String code, String language) {
        // Two-argument events put the first argument under the key given to with() and the second
        // under its own key before emitting, e.g. setCode("x=1", "python") gives value "x=1" and
        // language "python".
        Map<String, Object> event = with("setCode", "value", code);
        event.put("language", language);
        emit(event);
        delegate.setCode(code, language);
        return this;
    }

    @Override
    public UIComponent appendCode(String code, String language) {
        Map<String, Object> event = with("appendCode", "value", code);
        event.put("language", language);
        emit(event);
        delegate.appendCode(code, language);
        return this;
    }

    // ========== 媒体 ==========

    @Override
    public UIComponent setImage(String url, String alt) {
        Map<String, Object> event = with("setImage", "url", url);
        event.put("alt", alt);
        emit(event);
        delegate.setImage(url, alt);
        return this;
    }

    @Override
    public UIComponent appendImage(String url, String alt) {
        Map<String, Object> event = with("appendImage", "url", url);
        event.put("alt", alt);
        emit(event);
        delegate.appendImage(url, alt);
        return this;
    }

    @Override
    public UIComponent setVideo(String url, String poster) {
        Map<String, Object> event = with("setVideo", "url", url);
        event.put("poster", poster);
        emit(event);
        delegate.setVideo(url, poster);
        return this;
    }

    @Override
    public UIComponent appendVideo(String url, String poster) {
        Map<String, Object> event = with("appendVideo", "url", url);
        event.put("poster", poster);
        emit(event);
        delegate.appendVideo(url, poster);
        return this;
    }

    @Override
    public UIComponent setAudio(String url) {
        emit(with("setAudio", "url", url));
        delegate.setAudio(url);
        return this;
    }

    @Override
    public UIComponent appendAudio(String url) {
        emit(with("appendAudio", "url", url));
        delegate.appendAudio(url);
        return this;
    }

    // ========== 状态管理 ==========

    @Override
    public UIComponent setProgress(double percent, String message) {
        // percent is autoboxed to a Double in the event map; no range check is made here, so
        // whatever scale the caller uses passes through unchanged.
        Map<String, Object> event = with("setProgress", "percent", percent);
        event.put("message", message);
        emit(event);
        delegate.setProgress(percent, message);
        return this;
    }

    // ========== 基础属性 ==========

    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    @Override
    public UIComponent setEnabled(boolean enabled) {
        // The boolean is stored boxed under "value"; reads through isEnabled are not recorded.
        emit(with("setEnabled", "value", enabled));
        delegate.setEnabled(enabled);
        return this;
    }

    @Override
    public boolean isVisible() {
        return delegate.isVisible();
    }

    @Override
    public UIComponent setVisible(boolean visible) {
        emit(with("setVisible", "value", visible));
        delegate.setVisible(visible);
        return this;
    }

    @Override
    public UIComponent setLoading(String message) {
        emit(with("setLoading", "message", message));
        delegate.setLoading(message);
        return this;
    }

    @Override
    public UIComponent clearLoading() {
        // Operations with no argument emit only the base event carrying the id and op.
        emit(event("clearLoading"));
        delegate.clearLoading();
        return this;
    }

    @Override
    public UIComponent clear() {
        emit(event("clear"));
        delegate.clear();
        return this;
    }

    @Override
    public UIComponent scrollToBottom() {
        // 不发出事件，仅转发给真实组件。
        delegate.scrollToBottom();
        return this;
    }

    // ========== 交互反馈 ==========

    @Override
    public UIComponent confirm(String message, Consumer<Boolean> callback) {
        emit(with("confirm", "message", message));
        // 在回调周围包一层，使得用户的真实处理器仍能运行，同时记录结果事件。
        delegate.confirm(message, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean value) {
                // The result is emitted before the caller's callback, so a recorded result exists
                // even if that callback throws, and a null callback still yields a result event.
                recordResult(value);
                if (callback != null) callback.accept(value);
            }
        });
        return this;
    }

    @Override
    public UIComponent alert(String message) {
        emit(with("alert", "message", message));
        delegate.alert(message); // 不记录结果
        return this;
    }

    @Override
    public UIComponent prompt(String label, String defaultValue, Consumer<String> callback) {
        Map<String, Object> event = with("prompt", "label", label);
        event.put("defaultValue", defaultValue);
        emit(event);
        // Same wrapping as confirm; the answer string is recorded as a result event whether or not
        // a callback was given.
        delegate.prompt(label, defaultValue, new Consumer<String>() {
            @Override
            public void accept(String value) {
                recordResult(value);
                if (callback != null) callback.accept(value);
            }
        });
        return this;
    }

    @Override
    public UIComponent form(FormConfig formConfig, Consumer<Map<String, Object>> callback) {
        Map<String, Object> event = event("form");
        // Entries from UiEvents.form are merged after the base entries, so under Map.putAll any
        // shared key takes the form's value.
        event.putAll(UiEvents.form(formConfig));
        emit(event);
        delegate.form(formConfig, new Consumer<Map<String, Object>>() {
            @Override
            public void accept(Map<String, Object> value) {
                recordResult(value);
                if (callback != null) callback.accept(value);
            }
        });
        return this;
    }

    @Override
    public UIComponent select(List<SelectOption> options, Consumer<SelectOption> callback) {
        // The options list is passed through UiEvents.options for the event, while the delegate
        // receives the original list.
        emit(with("select", "options", UiEvents.options(options)));
        delegate.select(options, new Consumer<SelectOption>() {
            @Override
            public void accept(SelectOption value) {
                recordResult(value);
                if (callback != null) callback.accept(value);
            }
        });
        return this;
    }

    @Override
    public UIComponent multiSelect(List<SelectOption> options, Consumer<List<SelectOption>> callback) {
        emit(with("multiSelect", "options", UiEvents.options(options)));
        delegate.multiSelect(options, new Consumer<List<SelectOption>>() {
            @Override
            public void accept(List<SelectOption> value) {
                // The whole chosen list goes to recordResult as one value, so a multi-select gives
                // one result event, not one per option.
                recordResult(value);
                if (callback != null) callback.accept(value);
            }
        });
        return this;
    }

    // ========== 数据绑定 ==========

    @Override
    public UIComponent setData(String key, Object value) {
        // 不发出事件，仅由真实组件存储值。
        delegate.setData(key, value);
        return this;
    }

    @Override
    public Object getData(String key) {
        return delegate.getData(key);
    }

    @Override
    public UIComponent setThing(Thing thing) {
        // Thing and ActionContext bindings, like data, are forwarded without any event.
        delegate.setThing(thing);
        return this;
    }

    @Override
    public Thing getThing() {
        return delegate.getThing();
    }

    @Override
    public UIComponent setActionContext(ActionContext actionContext) {
        delegate.setActionContext(actionContext);
        return this;
    }

    @Override
    public ActionContext getActionContext() {
        return delegate.getActionContext();
    }
}
