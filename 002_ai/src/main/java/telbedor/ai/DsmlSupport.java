package telbedor.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ToolCall;
import telbedor.lang.util.JacksonFormator;

/**
 * Parses the DSML pseudo-XML tool-call format found in {@code content}:
 * {@code invoke name="..."} / {@code parameter name="..."} elements. Named groups keep
 * parameter names tied to their values. The pipes may be either U+FF5C or ASCII '|'.
 */
public class DsmlSupport {
	private DsmlSupport() {
	}

	/**
	 * Group 1 is the function name and group 2 the body. The reluctant .*? with DOTALL stops at
	 * the first closing invoke tag and spans newlines. Either pipe character is accepted, one or
	 * two times.
	 */
	private static final Pattern INVOKE = Pattern.compile(
			"<[\\uFF5C|]{1,2}DSML[\\uFF5C|]{1,2}\\s*invoke\\s+name=[\"']([^\"']+)[\"']\\s*>(.*?)</[\\uFF5C|]{1,2}DSML[\\uFF5C|]{1,2}\\s*invoke\\s*>",
			Pattern.DOTALL);
	private static final Pattern PARAM = Pattern.compile(
			"<[\\uFF5C|]{1,2}DSML[\\uFF5C|]{1,2}\\s*parameter\\s+name=[\"']([^\"']+)[\"']\\s*>(.*?)</[\\uFF5C|]{1,2}DSML[\\uFF5C|]{1,2}\\s*parameter\\s*>",
			Pattern.DOTALL);
	/**
	 * Matches any opening or closing DSML tag with its attributes, so clean also strips unpaired
	 * tags. Text between tags is kept.
	 */
	private static final Pattern TAG = Pattern.compile("</?[\\uFF5C|]{1,2}DSML[\\uFF5C|]{1,2}[^>]*>");

	public static boolean maybeHasDsml(String content) {
		// A cheap prefilter: true only means "DSML" occurs somewhere in the text.
		return content != null && content.indexOf("DSML") >= 0;
	}

	/** Removes all DSML markup, returning the trimmed leftover text (which may be empty). */
	public static String clean(String content) {
		if (content == null) {
			return null;
		}
		return TAG.matcher(content).replaceAll("").trim();
	}

	/**
	 * Extracts tool calls from DSML in {@code content}. Empty result means no {@code invoke} elements
	 * were found (the markup is still strippable via {@link #clean}).
	 */
	public static List<ToolCall> parse(String content, ChatRequest request, ChatResponse response,
			ChatService chatService) {
		List<ToolCall> calls = new ArrayList<ToolCall>();
		if (!maybeHasDsml(content)) {
			return calls;
		}

		int index = 0;
		Matcher mi = INVOKE.matcher(content);
		while (mi.find()) {
			String name = mi.group(1);
			String body = mi.group(2);
			Map<String, Object> args = new LinkedHashMap<String, Object>();

			Matcher mp = PARAM.matcher(body);
			while (mp.find()) {
				String pname = mp.group(1);
				String pvalue = mp.group(2).trim();
				// A repeated parameter name replaces the earlier value but keeps the first
				// position in the LinkedHashMap.
				args.put(pname, coerce(pvalue));
			}

			ToolCall toolCall = new ToolCall(chatService, request, response,
					"dsml_" + System.currentTimeMillis() + "_" + index, "function", index);
			toolCall.setFunction(name, args);
			if (chatService != null) {
				try {
					toolCall.setToolThing(chatService.getToolByFunctionName(name));
				} catch (Exception ignore) {
					// keep tool call even if no tool Thing matches
				}
			}
			calls.add(toolCall);
			index++;
		}
		return calls;
	}

	private static Object coerce(String value) {
		if (value == null || value.isEmpty()) {
			return value;
		}
		// Only JSON-looking values are parsed: objects, arrays, quoted strings, true, false, null
		// and plain decimals such as -3 or 2.5. 1e5 stays text, and a failed parse returns the
		// text.
		boolean maybeJson = value.startsWith("{") || value.startsWith("[") || value.startsWith("\"")
				|| "true".equals(value) || "false".equals(value) || "null".equals(value)
				|| value.matches("-?\\d+(\\.\\d+)?");
		if (!maybeJson) {
			return value;
		}
		try {
			return JacksonFormator.parse(value, Object.class);
		} catch (Exception ignore) {
			return value;
		}
	}

	/**
	 * Inspects {@code message} for DSML in the content; if found and tool calls can be extracted,
	 * sets them on {@code message} and strips the DSML markup from {@code content}. Returns the
	 * number of tool calls extracted (0 if none).
	 */
	public static int applyToMessage(ChatMessage message, ChatRequest request, ChatResponse response,
			ChatService chatService) {
		if (message == null) {
			return 0;
		}
		String content = message.getContent();
		if (!maybeHasDsml(content)) {
			return 0;
		}

		List<ToolCall> calls = parse(content, request, response, chatService);
		// No invoke element was found, so the message is left unchanged, DSML tags included.
		if (calls.isEmpty()) {
			return 0;
		}
		message.setToolCalls(calls);
		message.setContent(clean(content));
		return calls.size();
	}
}
