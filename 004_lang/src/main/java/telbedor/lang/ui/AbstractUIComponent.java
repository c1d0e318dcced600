/*
 * Gives UIComponent implementations shared state and plain behavior: a name, a parent link, a
 * child list, a key-value data map, the bound Thing and ActionContext, and enabled/visible flags,
 * each read and written through simple accessors whose setters return this for chaining. Every
 * content, media, dialog and loading method, plus createChild, throws
 * UnsupportedOperationException, so a subclass supports only what it overrides. getId and findById
 * from the interface are not defined here, so each concrete subclass must supply them. destroy
 * walks the child list depth first and then empties the list and the data map.
 */
package telbedor.lang.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public abstract class AbstractUIComponent implements UIComponent {
    private String name;
    private UIComponent parent;
    /**
     * Subclasses add to this list directly; nothing in this class fills it and setParent does not
     * touch it, so keeping a child's parent link in step with this list is left to whoever adds
     * the child.
     */
    protected List<UIComponent> children = new ArrayList<>();
    protected Thing thing;
    protected ActionContext actionContext;
    /**
     * Created empty with each instance; getData returns null both for a missing key and for a key
     * stored with a null value, since HashMap allows null values.
     */
    protected Map<String, Object> dataMap = new HashMap<>();
    /**
     * Both flags start true; nothing in this class acts on them, they are only stored and reported
     * back.
     */
    protected boolean enabled = true;
    protected boolean visible = true;

    /**
     * Only the name is set; parent, Thing and ActionContext stay null until set, while children
     * and dataMap start empty.
     */
    public AbstractUIComponent(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UIComponent getParent() {
        return parent;
    }

    /**
     * Package-private, so only code in telbedor.lang.ui can attach a parent. The parent's children
     * list is not updated here.
     */
    void setParent(UIComponent parent) {
        this.parent = parent;
    }

    @Override
    public List<UIComponent> getChildren() {
        // Returns a read-only view of the live list, not a copy: later additions by a subclass
        // show up in it, and add or remove on the view throws UnsupportedOperationException.
        return Collections.unmodifiableList(children);
    }

    @Override
    public UIComponent createChild(String name) {
        // The base class cannot build children itself; a subclass that supports nesting overrides
        // this.
        throw new UnsupportedOperationException("createChild not implemented");
    }

    @Override
    public void destroy() {
        // Each child runs its own destroy first, so the deepest levels are torn down before this
        // component clears its list and data; the parent link, Thing, ActionContext and flags are
        // left as they are.
        for (UIComponent child : children) {
            child.destroy();
        }
        children.clear();
        if (dataMap != null) {
            dataMap.clear();
        }
    }

    // 数据绑定
    @Override
    public Object getData(String key) {
        return dataMap.get(key);
    }

    @Override
    public UIComponent setData(String key, Object value) {
        // A later put with the same key replaces the earlier value.
        dataMap.put(key, value);
        // Returning this lets calls chain, e.g. setData("a", 1).setData("b", 2).setVisible(false).
        return this;
    }

    // Thing 绑定
    @Override
    public Thing getThing() {
        return thing;
    }

    @Override
    public UIComponent setThing(Thing thing) {
        this.thing = thing;
        return this;
    }

    // 动作上下文
    @Override
    public ActionContext getActionContext() {
        return actionContext;
    }

    @Override
    public UIComponent setActionContext(ActionContext actionContext) {
        this.actionContext = actionContext;
        return this;
    }

    // 基础属性
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public UIComponent setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public UIComponent setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    // ========== 默认实现（抛出 UnsupportedOperationException） ==========
    // 文本内容
    @Override
    public UIComponent setText(String text) {
        // From here down each method is a placeholder that fails with
        // UnsupportedOperationException; calling one on a subclass that does not override it fails
        // at run time, not at compile time.
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent appendText(String text) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent setHtml(String html) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent appendHtml(String html) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent setMarkdown(String markdown) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent appendMarkdown(String markdown) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent setCode(String code, String language) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent appendCode(String code, String language) {
        throw new UnsupportedOperationException("not implemented");
    }

    // 媒体元素
    @Override
    public UIComponent setImage(String url, String alt) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent appendImage(String url, String alt) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent setVideo(String url, String poster) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent appendVideo(String url, String poster) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent setAudio(String url) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent appendAudio(String url) {
        throw new UnsupportedOperationException("not implemented");
    }

    // 交互反馈
    @Override
    public UIComponent confirm(String message, Consumer<Boolean> callback) {
        // The callback is never invoked here, since the method throws before using it.
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent alert(String message) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent prompt(String label, String defaultValue, Consumer<String> callback) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent form(FormConfig formConfig, Consumer<Map<String, Object>> callback) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent select(List<SelectOption> options, Consumer<SelectOption> callback) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent multiSelect(List<SelectOption> options, Consumer<List<SelectOption>> callback) {
        throw new UnsupportedOperationException("not implemented");
    }

    // 状态管理
    @Override
    public UIComponent setLoading(String message) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent clearLoading() {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent setProgress(double percent, String message) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent clear() {
        // Unlike destroy, which empties the child list and data map, clear has no default and
        // throws until overridden.
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public UIComponent scrollToBottom() {
        throw new UnsupportedOperationException("not implemented");
    }
}
