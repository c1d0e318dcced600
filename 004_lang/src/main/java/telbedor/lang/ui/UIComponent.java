/*
 * Defines the contract for a node in a UI tree: structure and lookup (parent, children,
 * createChild, destroy, getId, findById), content that can be replaced or appended as text, HTML,
 * Markdown, code or media, dialogs that report the user's answer through a callback, and state,
 * data, Thing and ActionContext bindings. Every method that changes state, except destroy, returns
 * a UIComponent so calls can be chained.
 */
package telbedor.lang.ui;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * UI 组件接口。
 *
 * 层级：
 *   UIComponent（接口）
 *       +-- AbstractUIComponent（基础实现）
 *
 * AbstractUIComponent 中未实现的方法抛出 UnsupportedOperationException。
 */
public interface UIComponent {

    // ==================== 身份跟管理 ====================

    String getName();
    UIComponent getParent();
    /**
     * AbstractUIComponent returns a read-only view here; RecordingUIComponent returns whatever its
     * delegate returns.
     */
    List<UIComponent> getChildren();

    /**
     * 创建一个子组件。
     */
    UIComponent createChild(String name);

    /**
     * In AbstractUIComponent this destroys every child and empties the child list and data map.
     */
    void destroy();

    // ==================== 标识符与跨控件访问============

    /**
     * 控件的 id。
     */
    String getId();

    /**
     * 按 id 查找组件。
     */
    UIComponent findById(String id);

    // ==================== 文本控件 ====================

    UIComponent setText(String text);
    /**
     * Each content kind has a set/append pair; the recording wrapper emits a distinct op name for
     * each, e.g. "setText" versus "appendText".
     */
    UIComponent appendText(String text);

    // ==================== HTML 渲染 ====================

    UIComponent setHtml(String html);
    UIComponent appendHtml(String html);

    // ==================== Markdown 渲染 ====================

    UIComponent setMarkdown(String markdown);
    UIComponent appendMarkdown(String markdown);

    // ==================== 代码块 ====================

    UIComponent setCode(String code, String language);
    UIComponent appendCode(String code, String language);

    // ==================== 图片 ====================

    UIComponent setImage(String url, String alt);
    UIComponent appendImage(String url, String alt);

    // ==================== 视频 ====================

    UIComponent setVideo(String url, String poster);
    UIComponent appendVideo(String url, String poster);

    // ==================== 音频 ====================

    UIComponent setAudio(String url);
    UIComponent appendAudio(String url);

    // ==================== 进度控件 ====================

    UIComponent setProgress(double percent, String label);

    // ==================== 状态管理 ====================

    boolean isEnabled();
    UIComponent setEnabled(boolean enabled);

    boolean isVisible();
    UIComponent setVisible(boolean visible);

    // ==================== 交互反馈 ====================

    UIComponent confirm(String message, Consumer<Boolean> callback);
    /**
     * Unlike the other dialogs, alert takes no callback and the recording wrapper emits no result
     * for it.
     */
    UIComponent alert(String message);
    UIComponent prompt(String label, String defaultText, Consumer<String> callback);
    UIComponent form(FormConfig formConfig, Consumer<Map<String, Object>> callback);
    UIComponent select(List<SelectOption> options, Consumer<SelectOption> callback);
    /**
     * The callback receives the chosen options as one list.
     */
    UIComponent multiSelect(List<SelectOption> options, Consumer<List<SelectOption>> callback);

    // ==================== 状态管理 ====================

    UIComponent setLoading(String message);
    UIComponent clearLoading();
    /**
     * In AbstractUIComponent, clear throws until overridden while destroy has a working default.
     */
    UIComponent clear();
    UIComponent scrollToBottom();

    // ==================== 数据绑定 ====================

    UIComponent setData(String key, Object value);
    /**
     * In AbstractUIComponent this returns the value stored under the key, or null if none is
     * stored.
     */
    Object getData(String key);

    // ==================== Thing 绑定 ====================

    UIComponent setThing(Thing thing);
    Thing getThing();

    // ==================== 动作上下文 ====================

    UIComponent setActionContext(ActionContext actionContext);
    ActionContext getActionContext();
}
