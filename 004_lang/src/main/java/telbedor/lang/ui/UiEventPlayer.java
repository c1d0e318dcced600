/*
 * Rebuilds the UI of one round by replaying its recorded event maps in order. replay builds
 * components from "create" events and keeps one HTML buffer per component id. Every other event
 * goes through accumulate, which resets or extends that buffer using render, interactionHtml or
 * resultHtml. After the last event, each non-empty buffer is pushed into its component with
 * setHtml, and the root is returned. The Markdown renderer is looked up by reflection once and
 * cached in static state shared by all calls.
 */
package telbedor.lang.ui;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 对话事件回放器.
 *
 * <p>把一轮产生的事件流重放生成当前UI: 按 set(替换)/append(追加) 的渲染方式
 * 计算每个组件最终的HTML, 交互事件收敛为请求时点的缩略块, 结果事件追加确认行, clearLoading/clear类收敛为空.</p>
 */
public class UiEventPlayer {
	/**
	 * Ops that wipe the component's buffer and leave only a summary block, so only the latest
	 * interaction on a component is shown.
	 */
	private static final String[] INTERACTIONS = {"confirm", "prompt", "select", "multiSelect", "form", "alert"};
	/**
	 * Ops whose output replaces the buffer; their append counterparts add to it instead.
	 */
	private static final String[] REPLACE_OPS = {"setText", "setHtml", "setMarkdown", "setCode", "setImage",
		"setVideo", "setAudio", "setProgress", "setLoading", "clearLoading", "clear"};

	/**
	 * Cached result of the reflective lookup; null either before the lookup or after it failed,
	 * which is why a separate resolved flag is needed.
	 */
	private static Method markdownMethod;
	private static boolean markdownMethodResolved;

	private static boolean isInteraction(String op){
		if(op == null) return false;
		for(String i : INTERACTIONS) if(i.equals(op)) return true;
		return false;
	}

	private static boolean isReplaceOp(String op){
		if(op == null) return false;
		for(String i : REPLACE_OPS) if(i.equals(op)) return true;
		return false;
	}

	/**
	 * Returns null for a null map or a missing key; other values are turned into text, so a
	 * numeric 5 becomes "5".
	 */
	private static String str(Map<String, Object> e, String key){
		Object v = e == null ? null : e.get(key);
		return v == null ? null : String.valueOf(v);
	}

	/**
	 * 按事件流回放当前UI, 并返回根组件.
	 */
	public static UIComponent replay(UIComponentFactory factory, List<Map<String, Object>> events){
		// Null or empty input yields null rather than an empty root.
		if(factory == null || events == null || events.isEmpty()) return null;
		Map<String, UIComponent> components = new HashMap<String, UIComponent>();
		Map<String, StringBuilder> htmls = new LinkedHashMap<String, StringBuilder>();
		UIComponent root = null;
		for(Map<String, Object> e : events){
			if(e == null) continue;
			String op = str(e, "op");
			String cid = str(e, "cid");
			// Events without an op or a cid cannot be routed to a buffer and are skipped.
			if(op == null || cid == null) continue;
			if("create".equals(op)){
				UIComponent comp = create(factory, components, e, cid);
				if(comp != null){
					components.put(cid, comp);
					htmls.put(cid, new StringBuilder());
					// The first successfully created component becomes the root.
					if(root == null) root = comp;
				}
				continue;
			}
			StringBuilder sb = htmls.get(cid);
			if(sb == null){
				UIComponent comp = root;
				// With no root yet, a div is made the root and bound to this cid so its buffer is
				// applied in the final pass.
				if(comp == null){
					comp = factory.createUIComponent("div");
					root = comp;
					components.put(cid, comp);
				}
				sb = new StringBuilder();
				htmls.put(cid, sb);
			}
			try{
				// A failing event is dropped and the replay moves on to the next one.
				accumulate(sb, op, e);
			}catch(Exception ex){
			}
		}
		// The LinkedHashMap applies buffers in the order their cids first appeared.
		for(Map.Entry<String, StringBuilder> en : htmls.entrySet()){
			UIComponent comp = components.get(en.getKey());
			if(comp == null) continue;
			StringBuilder sb = en.getValue();
			// Empty buffers, for example after "clear", are not applied, so the component keeps
			// the HTML it already had.
			if(sb.length() == 0) continue;
			try{
				comp.setHtml(sb.toString());
			}catch(Exception ex){
			}
		}
		return root;
	}

	private static void accumulate(StringBuilder sb, String op, Map<String, Object> e){
		// Results add a confirmation line under the interaction block instead of replacing it.
		if("result".equals(op)){
			sb.append(resultHtml(e.get("value")));
			return;
		}
		if(isInteraction(op)){
			sb.setLength(0);
			sb.append(interactionHtml(op, e));
			return;
		}
		String html = render(op, e);
		// Unknown ops and a setHtml or appendHtml event with no value render null and leave the
		// buffer untouched.
		if(html == null) return;
		// Example: setText "a", appendText "b" gives "<p>a</p><p>b</p>"; a following setText "c"
		// leaves only "<p>c</p>".
		if(isReplaceOp(op)) sb.setLength(0);
		sb.append(html);
	}

	private static UIComponent create(UIComponentFactory factory, Map<String, UIComponent> components,
			Map<String, Object> e, String cid){
		String tag = str(e, "tag");
		String parentCid = str(e, "parentCid");
		UIComponent parent = parentCid == null ? null : components.get(parentCid);
		// An unknown or missing parentCid makes a standalone component; the tag defaults to div.
		if(parent == null) return factory.createUIComponent(tag == null ? "div" : tag);
		UIComponent comp = parent.createChild(tag == null ? "div" : tag);
		// If the parent cannot make a child, the cid is mapped to the parent itself.
		return comp == null ? parent : comp;
	}

	/**
	 * 把一条输出事件渲染为HTML片段.
	 */
	private static String render(String op, Map<String, Object> e){
		switch(op){
			case "setText":
			case "appendText":
				return "<p>" + escape(str(e, "value")) + "</p>";
			case "setHtml":
			case "appendHtml":
				// Raw HTML passes through without escaping.
				return str(e, "value");
			case "setMarkdown":
			case "appendMarkdown":
				return markdownToHtml(str(e, "value"));
			case "setCode":
			case "appendCode":
				return codeHtml(str(e, "value"), str(e, "language"));
			case "setImage":
			case "appendImage":
				return "<img src=\"" + escape(str(e, "url")) + "\" alt=\"" + escape(str(e, "alt"))
					+ "\" style=\"max-width: 100%;\">";
			case "setVideo":
			case "appendVideo": {
				StringBuilder sb = new StringBuilder();
				sb.append("<video controls style=\"max-width: 100%;\"");
				String poster = str(e, "poster");
				if(poster != null && !poster.isEmpty()) sb.append(" poster=\"").append(escape(poster)).append("\"");
				sb.append("><source src=\"").append(escape(str(e, "url"))).append("\" type=\"video/mp4\">您的浏览器不支持视频播放。</video>");
				return sb.toString();
			}
			case "setAudio":
			case "appendAudio":
				return "<audio controls style=\"width: 100%;\"><source src=\"" + escape(str(e, "url"))
					+ "\" type=\"audio/mpeg\">您的浏览器不支持音频播放。</audio>";
			case "setProgress":
				return progressHtml(e);
			case "setLoading":
				return "<div style=\"text-align: center; padding: 50px;\">" +
					"<div style=\"border: 4px solid #f3f3f3; border-top: 4px solid #3498db; border-radius: 50%; " +
					"width: 40px; height: 40px; animation: spin 1s linear infinite; margin: 0 auto 15px;\"></div>" +
					"<p>" + escape(str(e, "message")) + "</p></div>" +
					"<style>@keyframes spin { 0% { transform: rotate(0deg); } 100% { transform: rotate(360deg); } }</style>";
			case "clearLoading":
			case "clear":
				// Returns an empty string rather than null so that accumulate still resets the
				// buffer for these replace ops.
				return "";
			default:
				return null;
		}
	}

	private static String codeHtml(String code, String language){
		// A null code string renders as an empty block; the language becomes a class attribute
		// only when it is non-empty.
		String c = escape(code == null ? "" : code);
		return language == null || language.isEmpty() ? "<pre><code>" + c + "</code></pre>"
			: "<pre><code class=\"" + escape(language) + "\">" + c + "</code></pre>";
	}

	private static String progressHtml(Map<String, Object> e){
		Object p = e.get("percent");
		// A percent that is not a Number, such as the string "50", counts as 0.
		double pv = p instanceof Number ? ((Number)p).doubleValue() : 0;
		// Clamped to 0..100 and rounded: 42.6 gives 43, 150 gives 100, -5 gives 0.
		int pct = (int)Math.round(Math.max(0, Math.min(100, pv)));
		String msg = escape(str(e, "message"));
		return "<div style=\"margin: 10px 0;\">" +
			"<div style=\"display: flex; justify-content: space-between; margin-bottom: 5px;\"><span>"
			+ msg + "</span><span>" + pct + "%</span></div>" +
			"<div style=\"background-color: #e9ecef; border-radius: 5px; height: 20px; overflow: hidden;\">" +
			"<div style=\"background-color: #007bff; width: " + pct + "%; height: 100%; transition: width 0.3s ease;\"></div></div></div>";
	}

	/**
	 * Markdown转HTML: 优先通过反射调用 MarkdownUtils.process, 不可用或失败时按纯文本转义并换行.
	 */
	private static String markdownToHtml(String markdown){
		if(markdown == null || markdown.isEmpty()) return "";
		Method m = markdownMethod();
		if(m != null){
			try{
				// The receiver is null, so only a static process(String) works here; a null return
				// or any exception falls through to the plain-text path.
				Object r = m.invoke(null, markdown);
				if(r != null) return r.toString();
			}catch(Throwable t){
			}
		}
		// For example, "a<b\nc" becomes "<p>a&lt;b<br>c</p>", assuming escapeHtml escapes '<'.
		return "<p>" + escape(markdown).replace("\n", "<br>") + "</p>";
	}

	/**
	 * Synchronized so that the lookup and both static fields are only touched by one thread at a
	 * time.
	 */
	private static synchronized Method markdownMethod(){
		if(markdownMethodResolved) return markdownMethod;
		// The flag is set before the attempt, so a failed lookup is cached and never retried.
		markdownMethodResolved = true;
		try{
			Class c = Class.forName("telbedor.html.markdown.MarkdownUtils");
			markdownMethod = c.getMethod("process", new Class[] {String.class});
		}catch(Throwable t){
			markdownMethod = null;
		}
		return markdownMethod;
	}

	/**
	 * 交互事件收敛为请求时点的缩略块.
	 */
	private static String interactionHtml(String op, Map<String, Object> e){
		StringBuilder sb = new StringBuilder();
		sb.append("<div style=\"margin:10px 0;padding:10px 12px;border:1px solid #dee2e6;border-radius:8px;")
			.append("background:#fbfbfb;color:#6c757d;\">");
		sb.append("<div style=\"font-size:12px;color:#adb5bd;margin-bottom:6px;\">历史交互 · ")
			.append(escape(interactionLabel(op))).append("</div>");
		// alert and confirm show their message, and prompt shows its label; select, multiSelect
		// and form add their option or field lists below.
		if("alert".equals(op)){
			sb.append("<div>").append(escape(str(e, "message"))).append("</div>");
		}else if("confirm".equals(op)){
			sb.append("<div>").append(escape(str(e, "message"))).append("</div>");
		}else if("prompt".equals(op)){
			sb.append("<div>").append(escape(str(e, "label"))).append("</div>");
		}else if("select".equals(op) || "multiSelect".equals(op)){
			String msg = str(e, "message");
			if(msg != null && !msg.isEmpty()) sb.append("<div>").append(escape(msg)).append("</div>");
			List<Map<String, Object>> options = asMapList(e.get("options"));
			if(!options.isEmpty()){
				sb.append("<div style=\"margin-top:6px;\">");
				for(Map<String, Object> o : options){
					sb.append("<span style=\"display:inline-block;margin:2px 6px 2px 0;padding:2px 8px;")
						.append("border:1px solid #dee2e6;border-radius:12px;background:#fff;\">")
						.append(escape(str(o, "label"))).append("</span>");
				}
				sb.append("</div>");
			}
		}else if("form".equals(op)){
			String title = str(e, "title");
			if(title != null && !title.isEmpty()) sb.append("<div style=\"font-weight:bold;\">").append(escape(title)).append("</div>");
			List<Map<String, Object>> fields = asMapList(e.get("fields"));
			if(!fields.isEmpty()){
				sb.append("<div style=\"margin-top:6px;\">");
				for(Map<String, Object> f : fields){
					sb.append("<div>").append(escape(str(f, "label"))).append("（")
						.append(escape(str(f, "name"))).append("）</div>");
				}
				sb.append("</div>");
			}
		}
		sb.append("</div>");
		return sb.toString();
	}

	/**
	 * Anything other than a List gives an empty list, and elements that are not Maps are dropped.
	 */
	private static List<Map<String, Object>> asMapList(Object o){
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		if(o instanceof List){
			for(Object x : (List) o){
				if(x instanceof Map) r.add((Map) x);
			}
		}
		return r;
	}

	/**
	 * 结果事件收敛为"已选择: xxx"这样的确认行.
	 */
	private static String resultHtml(Object v){
		StringBuilder sb = new StringBuilder();
		sb.append("<div style=\"margin:8px 0;padding:8px 12px;border-left:3px solid #28a745;")
			.append("background:#f6fbf7;border-radius:4px;\">");
		sb.append("<span style=\"color:#28a745;\">&#10004; ");
		// Builds the confirmation text by value type: a Boolean becomes confirmed or cancelled,
		// and a List becomes joined option labels.
		if(v instanceof Boolean){
			sb.append(((Boolean)v).booleanValue() ? "已确认" : "已取消");
		}else if(v instanceof List){
			List<String> labels = new ArrayList<String>();
			for(Object x : (List) v) labels.add(optionLabel(x));
			// Example: [{"label":"A"},{"value":"b"}] yields the labels A and b joined by the
			// enumeration comma.
			sb.append("已选择：").append(escape(String.join("、", labels)));
		}else if(v instanceof Map){
			Map m = (Map) v;
			// A map with label or value is treated as one chosen option; any other map is treated
			// as submitted form data.
			if(m.containsKey("label") || m.containsKey("value")){
				sb.append("已选择：").append(escape(optionLabel(m)));
			}else{
				List<String> parts = new ArrayList<String>();
				for(Object en : m.entrySet()){
					Map.Entry entry = (Map.Entry) en;
					// Keys and values are joined unescaped here, and the whole joined string is
					// escaped once afterwards.
					parts.add(entry.getKey() + "=" + entry.getValue());
				}
				sb.append("已提交：").append(escape(String.join("，", parts)));
			}
		}else if(v != null){
			sb.append("已输入：").append(escape(String.valueOf(v)));
		}else{
			sb.append("已完成");
		}
		sb.append("</span></div>");
		return sb.toString();
	}

	/**
	 * Prefers label, then value, then an empty string.
	 */
	private static String optionLabel(Object x){
		if(x instanceof Map){
			Object l = ((Map) x).get("label");
			if(l != null) return String.valueOf(l);
			Object v = ((Map) x).get("value");
			return v == null ? "" : String.valueOf(v);
		}
		return x == null ? "" : String.valueOf(x);
	}

	private static String interactionLabel(String op){
		switch(op == null ? "" : op){
			case "confirm": return "确认";
			case "prompt": return "文本输入";
			case "select": return "单选";
			case "multiSelect": return "多选";
			case "form": return "表单";
			case "alert": return "提示";
			// Unknown ops are shown as their raw op name.
			default: return op;
		}
	}

	private static String escape(String text) {
		return UiEvents.escapeHtml(text);
	}
}
