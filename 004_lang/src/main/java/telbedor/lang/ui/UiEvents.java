/*
 * Builds UI operation events as insertion-ordered maps and turns options, forms and interaction
 * results into plain maps and lists that can be stored.
 */
package telbedor.lang.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 记录UI操作的事件：每个事件是一个Map，cid是组件的id，op是操作的名称，其它是操作的参数。
 * 事件保存在消息中，由UiEventPlayer回放。
 */
public class UiEvents {
	/** 替换组件内容的操作，同一组件连续的同一个替换操作只需保留最后一个 */
	private static final String[] REPLACE_OPS = {"setText", "setHtml", "setMarkdown", "setCode", "setImage",
		"setVideo", "setAudio", "setProgress", "setLoading", "clearLoading", "clear"};
	
	/**
	 * LinkedHashMap puts cid and op before any parameters the caller adds, so serialized events
	 * keep a stable key order.
	 */
	public static Map<String, Object> event(String cid, String op) {
		Map<String, Object> event = new LinkedHashMap<String, Object>();
		event.put("cid", cid);
		event.put("op", op);
		return event;
	}
	
	/**
	 * 新事件是否可以替换上一个事件：同一个组件上相同的替换操作。
	 */
	public static boolean canMerge(Map<String, Object> prev, Map<String, Object> next) {
		if(prev == null || next == null) {
			return false;
		}
		Object cid = prev.get("cid");
		Object op = prev.get("op");
		// cid and op are read from prev, so a prev lacking either never merges; setText on "a"
		// then setText on "a" merges, setText then setHtml does not.
		if(cid == null || op == null || !cid.equals(next.get("cid")) || !op.equals(next.get("op"))) {
			return false;
		}
		for(String replaceOp : REPLACE_OPS) {
			if(replaceOp.equals(op)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 交互结果转为可以保存的值：选项转为{value, label}，列表逐个转换，其它原样返回。
	 */
	public static Object resultValue(Object value) {
		// Recursion converts nested lists too, e.g. [opt1, [opt2]] becomes [{value, label},
		// [{value, label}]]; maps are returned without being walked.
		if(value instanceof SelectOption) {
			return option((SelectOption) value);
		}else if(value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for(Object item : (List<?>) value) {
				list.add(resultValue(item));
			}
			return list;
		}else {
			return value;
		}
	}
	
	public static List<Map<String, Object>> options(List<SelectOption> options) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// A null list gives an empty list and null entries are skipped, so the result is never
		// null.
		if(options != null) {
			for(SelectOption option : options) {
				if(option != null) {
					list.add(option(option));
				}
			}
		}
		return list;
	}
	
	private static Map<String, Object> option(SelectOption option) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("value", option.getValue());
		// Only a null label falls back, e.g. value "red" gives label "red"; an empty label stays
		// empty.
		map.put("label", option.getLabel() == null ? option.getValue() : option.getLabel());
		return map;
	}
	
	/**
	 * 表单的标题和字段（name, label）。
	 */
	public static Map<String, Object> form(FormConfig formConfig) {
		Map<String, Object> form = new LinkedHashMap<String, Object>();
		// A null config gives a map with no keys, while a config with null fields still gets an
		// empty fields list.
		if(formConfig == null) {
			return form;
		}
		form.put("title", formConfig.getTitle());
		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		if(formConfig.getFields() != null) {
			for(FormField field : formConfig.getFields()) {
				if(field != null) {
					Map<String, Object> map = new LinkedHashMap<String, Object>();
					map.put("name", field.getName());
					map.put("label", field.getLabel());
					fields.add(map);
				}
			}
		}
		form.put("fields", fields);
		return form;
	}
	
	public static String escapeHtml(String text) {
		if(text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
			// Each character is handled once, so an existing entity such as &lt; becomes &amp;lt;.
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
