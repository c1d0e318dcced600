/*
 * Turns an agent's UI calls into pending requests kept in World data. Each component call builds a
 * payload and enqueues it under a generated id, registering a Pending entry that holds the
 * callback. The front end reads requests through snapshot and answers through complete. complete
 * removes both entries under the world lock, then runs the callback outside it, converting the
 * value by kind. expire completes entries older than TIMEOUT_MS with an empty string. Every read
 * or change of this shared state synchronizes on the world object.
 */
package telbedor.lang.stage.actors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.xmeta.World;

import telbedor.lang.ui.AbstractUIComponent;
import telbedor.lang.ui.FormConfig;
import telbedor.lang.ui.FormField;
import telbedor.lang.ui.SelectOption;
import telbedor.lang.ui.UIComponent;
import telbedor.lang.ui.UIComponentFactory;

/**
 * 世界 agent 版 {@link UIComponentFactory}：agent 调
 * {@link UIComponentFactory#createUIComponent(String)} 拿一个 UIComponent，再调
 * {@code confirm(msg, cb)} / {@code prompt(label, default, cb)} 等 —— 这些调用被转成
 * <b>世界请求条目</b>，前端轮询到 → 渲染对话框 → 用户作答 → 调
 * {@link #complete(World, String, Object)} → 跑原 callback。
 *
 * <p>超时未答复的请求由 {@link #expire(World)} 扫 {@link #TIMEOUT_MS} 兜底触发默认值。
 *
 * <p><b>请求条目格式</b>(下发到前端):
 * <pre>
 *   { id, kind: confirm|prompt|select|multiSelect|form|alert,
 *     agent, at, message?, defaultValue?, options?: [{value,label,description,icon,disabled}],
 *     submitLabel?, cancelLabel?, fields?: [...] }
 * </pre>
 */
public class WorldUIComponentFactory implements UIComponentFactory {

	/**
	 * Keys into world data, so every factory on the same World shares one request list, one
	 * callback map and one id counter.
	 */
	public static final String REQUESTS_KEY = "livingworld.ui.requests";
	public static final String CALLBACKS_KEY = "livingworld.ui.callbacks";
	public static final String SEQ_KEY = "livingworld.ui.seq";

	/** 若 callback 超过此时长未答复，按默认值（空串）触发 */
	public static final long TIMEOUT_MS = 5 * 60 * 1000L;

	private final World world;
	private final String agentName;

	public WorldUIComponentFactory(World world, String agentName) {
		this.world = world;
		this.agentName = agentName == null ? "" : agentName;
	}

	public String getAgentName() { return agentName; }

	@Override
	public UIComponent createUIComponent(String tagName) {
		return new WorldUIComponent(world, agentName, tagName);
	}

	// ===== 挂起的 callback 登记 =====

	/** 一条待前端作答的 UI 请求。回调的语义由 {@code kind} 决定。 */
	public static class Pending {
		public final String kind;
		public final Object callback; // Consumer<...>
		public final List<SelectOption> options; // 仅 select/multiSelect 用——把前端返回的 value 查回原对象给 callback。
		public final FormConfig form; // 仅 form kind 用——保留原表单配置
		/**
		 * Registration time in ms; expire measures the timeout from this value.
		 */
		public final long at = System.currentTimeMillis();
		Pending(String kind, Object callback, List<SelectOption> options, FormConfig form) {
			this.kind = kind;
			this.callback = callback;
			this.options = options;
			this.form = form;
		}
	}

	/**
	 * Created lazily on first use; the world lock is reentrant, so enqueue and complete can call
	 * this while already holding it.
	 */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> requests(World world) {
		synchronized (world) {
			Object v = world.getData(REQUESTS_KEY);
			if (!(v instanceof List)) { List<Map<String, Object>> l = new ArrayList<>(); world.setData(REQUESTS_KEY, l); return l; }
			return (List<Map<String, Object>>) v;
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Pending> callbacks(World world) {
		synchronized (world) {
			Object v = world.getData(CALLBACKS_KEY);
			if (!(v instanceof Map)) { Map<String, Pending> m = new LinkedHashMap<>(); world.setData(CALLBACKS_KEY, m); return m; }
			return (Map<String, Pending>) v;
		}
	}

	/**
	 * Ids come from a per-world counter kept in world data; starting from nothing, the first three
	 * calls return ui-1, ui-2 and ui-3.
	 */
	static String nextId(World world) {
		synchronized (world) {
			long seq = 0L;
			Object v = world.getData(SEQ_KEY);
			if (v instanceof Number) seq = ((Number) v).longValue();
			seq++;
			world.setData(SEQ_KEY, seq);
			return "ui-" + seq;
		}
	}

	/** 入队一条并登记 callback；返回 request id。 */
	static String enqueue(World world, String agent, String kind,
			Map<String, Object> payload, Object callback, List<SelectOption> options, FormConfig form) {
		// The request map is built outside the lock; payload keys that share a name with id, kind,
		// agent or at overwrite them.
		String id = nextId(world);
		Map<String, Object> req = new LinkedHashMap<>();
		req.put("id", id);
		req.put("kind", kind);
		req.put("agent", agent);
		req.put("at", System.currentTimeMillis());
		if (payload != null) req.putAll(payload);
		// Request and Pending are added in one locked block, so a snapshot never shows a request
		// whose callback is not yet registered.
		synchronized (world) {
			requests(world).add(req);
			callbacks(world).put(id, new Pending(kind, callback, options, form));
		}
		return id;
	}

	// ===== 完成 + 查询 =====

	/**
	 * 把用户的作答交给对应 callback，并移除该请求。
	 * 语义按 kind 分发：confirm → boolean；prompt → String；select → SelectOption；
	 * multiSelect → List&lt;SelectOption&gt;；form → Map&lt;String,Object&gt;（fieldName → value）。
	 * 请求不存在或 callback 抛错时返回 false。
	 */
	@SuppressWarnings("unchecked")
	public static boolean complete(World world, String id, Object value) {
		Pending p;
		synchronized (world) {
			// Removing the Pending under the lock means an id is handled once: a second complete
			// for it, or expire racing a user answer, gets null and returns false.
			p = callbacks(world).remove(id);
			if (p != null) {
				List<Map<String, Object>> list = requests(world);
				list.removeIf(r -> id.equals(String.valueOf(r.get("id"))));
			}
		}
		// Callbacks run after the lock is released, so a callback that enqueues new requests or
		// touches world data does not run while holding the world lock.
		if (p == null) return false;
		try {
			if ("confirm".equals(p.kind)) {
				// A non-Boolean answer counts as true only when its string form is exactly "true";
				// the empty default from expire gives false.
				boolean ok = (value instanceof Boolean) ? (Boolean) value : "true".equals(String.valueOf(value));
				((Consumer<Boolean>) p.callback).accept(ok);
			} else if ("prompt".equals(p.kind)) {
				((Consumer<String>) p.callback).accept(value == null ? "" : String.valueOf(value));
			} else if ("select".equals(p.kind)) {
				// 前端回 value 字符串 → 在原 options 里查回 SelectOption 对象
				SelectOption hit = findOption(p.options, value);
				((Consumer<SelectOption>) p.callback).accept(hit);
			} else if ("multiSelect".equals(p.kind)) {
				// Answer values not found in the original options are dropped; a non-List answer,
				// such as the timeout default, yields an empty list.
				List<SelectOption> picked = new ArrayList<>();
				if (value instanceof List) {
					for (Object v : (List<Object>) value) {
						SelectOption o = findOption(p.options, v);
						if (o != null) picked.add(o);
					}
				}
				((Consumer<List<SelectOption>>) p.callback).accept(picked);
			} else if ("form".equals(p.kind)) {
				// A non-Map answer, including the timeout default, reaches the callback as an
				// empty map.
				Map<String, Object> data = (value instanceof Map) ? (Map<String, Object>) value : new LinkedHashMap<>();
				((Consumer<Map<String, Object>>) p.callback).accept(data);
			}
			// An alert matches no branch and has no callback, so completing it only removes it
			// from the queue and returns true.
			return true;
		} catch (Throwable e) {
			// Exceptions from a callback or a cast end up here; the request was already removed,
			// so it is not offered again.
			return false;
		}
	}

	/**
	 * Compares the answer's string form with each option's value; when nothing matches it returns
	 * null, and select passes that null to its callback.
	 */
	private static SelectOption findOption(List<SelectOption> options, Object value) {
		if (options == null || value == null) return null;
		String v = String.valueOf(value);
		for (SelectOption o : options) if (o != null && v.equals(o.getValue())) return o;
		return null;
	}

	/** 清理超过 {@link #TIMEOUT_MS} 的请求（按默认值触发 callback）。返回作废条数。 */
	public static int expire(World world) {
		// Ids are gathered under the lock and completed afterwards, because complete takes the
		// lock itself; for example, a request registered 301 s ago exceeds the 300000 ms limit and
		// gets an empty string.
		List<String> dead = new ArrayList<>();
		long now = System.currentTimeMillis();
		synchronized (world) {
			for (Map.Entry<String, Pending> e : callbacks(world).entrySet()) {
				if (now - e.getValue().at > TIMEOUT_MS) dead.add(e.getKey());
			}
		}
		for (String id : dead) complete(world, id, defaultValueOf(world, id));
		return dead.size();
	}

	/** 超时时喂给 callback 的默认值——目前统一为空串。 */
	private static Object defaultValueOf(World world, String id) {
		return "";
	}

	/** 列出当前挂起请求（前端轮询用）。返回的 List 是不可变快照。 */
	public static List<Map<String, Object>> snapshot(World world) {
		// Each request map is copied under the lock, so callers can read the result while the live
		// list changes; only the outer list is unmodifiable.
		List<Map<String, Object>> copy = new ArrayList<>();
		synchronized (world) {
			for (Map<String, Object> r : requests(world)) {
				copy.add(new LinkedHashMap<>(r));
			}
		}
		return Collections.unmodifiableList(copy);
	}

	/**
	 * 单个 UI component —— 实现 {@link UIComponent} 接口，作用在本 agent 自己的世界上。
	 * 每个交互调用都入队一条世界请求，等待前端作答后触发 callback。
	 */
	public static class WorldUIComponent extends AbstractUIComponent {

		private final World world;
		private final String agent;

		WorldUIComponent(World world, String agent, String name) {
			super(name == null ? "div" : name);
			this.world = world;
			this.agent = agent;
		}

		@Override public String getId() { return getName(); }

		@Override
		public UIComponent findById(String id) {
			return id != null && id.equals(getName()) ? this : null;
		}

		// ===== 交互请求（对齐 UIComponent 接口） =====

		@Override
		public UIComponent confirm(String message, Consumer<Boolean> callback) {
			Map<String, Object> payload = new LinkedHashMap<>();
			payload.put("message", message == null ? "" : message);
			// Returns at once without waiting; the callback fires later from complete or expire.
			enqueue(world, agent, "confirm", payload, callback, null, null);
			return this;
		}

		@Override
		public UIComponent alert(String message) {
			Map<String, Object> payload = new LinkedHashMap<>();
			payload.put("message", message == null ? "" : message);
			// Enqueued with a null callback, so the alert stays queued until the front end
			// completes it or expire removes it.
			enqueue(world, agent, "alert", payload, null, null, null);
			return this;
		}

		@Override
		public UIComponent prompt(String label, String defaultValue, Consumer<String> callback) {
			Map<String, Object> payload = new LinkedHashMap<>();
			payload.put("message", label == null ? "" : label);
			payload.put("defaultValue", defaultValue == null ? "" : defaultValue);
			enqueue(world, agent, "prompt", payload, callback, null, null);
			return this;
		}

		@Override
		public UIComponent select(List<SelectOption> options, Consumer<SelectOption> callback) {
			Map<String, Object> payload = new LinkedHashMap<>();
			// The front end gets plain option maps, while the original SelectOption list is kept
			// in Pending so complete can map answered values back to those objects.
			payload.put("options", toOptionList(options));
			enqueue(world, agent, "select", payload, callback, options, null);
			return this;
		}

		@Override
		public UIComponent multiSelect(List<SelectOption> options, Consumer<List<SelectOption>> callback) {
			Map<String, Object> payload = new LinkedHashMap<>();
			payload.put("options", toOptionList(options));
			enqueue(world, agent, "multiSelect", payload, callback, options, null);
			return this;
		}

		@Override
		public UIComponent form(FormConfig formConfig, Consumer<Map<String, Object>> callback) {
			Map<String, Object> payload = new LinkedHashMap<>();
			// With a null formConfig the payload stays empty and the request carries only id,
			// kind, agent and at.
			if (formConfig != null) {
				payload.put("message", formConfig.getTitle() == null ? "" : formConfig.getTitle());
				payload.put("submitLabel", formConfig.getSubmitLabel());
				payload.put("cancelLabel", formConfig.getCancelLabel());
				List<Map<String, Object>> fields = new ArrayList<>();
				if (formConfig.getFields() != null) {
					for (FormField f : formConfig.getFields()) {
						Map<String, Object> fm = new LinkedHashMap<>();
						fm.put("name", f.getName());
						fm.put("label", f.getLabel());
						fm.put("type", f.getType() == null ? "TEXT" : f.getType().name());
						fm.put("required", f.isRequired());
						fm.put("defaultValue", f.getDefaultValue());
						fm.put("placeholder", f.getPlaceholder());
						fm.put("options", f.getOptions());
						fm.put("description", f.getDescription());
						fields.add(fm);
					}
				}
				payload.put("fields", fields);
			}
			// 原 formConfig 一并存入 Pending.form
			enqueue(world, agent, "form", payload, callback, null, formConfig);
			return this;
		}

		private static List<Map<String, Object>> toOptionList(List<SelectOption> options) {
			List<Map<String, Object>> list = new ArrayList<>();
			if (options != null) {
				for (SelectOption o : options) {
					if (o == null) continue;
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("value", o.getValue());
					// An option without a label shows its value as the label.
					m.put("label", o.getLabel() == null ? o.getValue() : o.getLabel());
					m.put("description", o.getDescription());
					m.put("icon", o.getIcon());
					m.put("disabled", o.isDisabled());
					list.add(m);
				}
			}
			return list;
		}
	}
}
