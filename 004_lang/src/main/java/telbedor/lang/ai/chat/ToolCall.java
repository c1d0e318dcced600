/*
 * Holds one tool call from a chat response: its id, type and function, plus links to the request,
 * response and service, which are excluded from JSON. The call is run through the "execute" action
 * of its tool thing, but only after its arguments pass a check against the JSON schema returned by
 * the thing's "getFunction" action. A result arrives through setResult. With a ToolCallback
 * attached, the callback takes it and stores it back through callBackSetResult; without one, the
 * result is stored here and the response's first choice re-checks its tool calls. toMapData and
 * fromMapData convert id, type and function to and from plain maps.
 */
package telbedor.lang.ai.chat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.util.UtilString;

import telbedor.lang.util.JacksonFormator;
import telbedor.lang.util.UtilData;

public class ToolCall {
	int index;
	String id;
	/**
	 * Both constructors overwrite this default; fromMapData sets null when the map has no "type".
	 */
	String type = "function";
	Function function;
	@JsonIgnore
	Thing toolThing;
	@JsonIgnore
	ChatRequest request;
	@JsonIgnore
	ChatResponse response;
	@JsonIgnore
	ChatService chatService;
	@JsonIgnore
	String result;
	@JsonIgnore
	boolean hasResult = false;
	@JsonIgnore
	ToolCallback callback;
	
	public ToolCall(ChatService chatService, ChatRequest request, ChatResponse response, String id, String type, int index) {
		this.id = id;
		this.type = type;
		this.index = index;
		this.request = request;
		this.response = response;
		this.chatService = chatService;
	}
	
	/**
	 * Used only by fromMapData. Request, response and chatService stay null, and index stays 0.
	 */
	private ToolCall() {
	}
	
	public Map<String, Object> toMapData() {
		Map<String, Object> data = new HashMap<>();
		data.put("id", id);
		data.put("type", type);
		// The function must be set, or this throws; the index is not written.
		data.put("function", function.toMapData());
		return data;
	}
	
	public static ToolCall fromMapData(Map<String, Object> map) {
		ToolCall toolCall = new ToolCall();
		toolCall.id = UtilData.getString(map.get("id"), null);
		toolCall.type = UtilData.getString(map.get("type"), null);
		// A "function" value that is not a map makes this cast throw.
		Map<String, Object> functionMap = (Map<String, Object>) map.get("function");
		if (functionMap != null) {
			toolCall.function = Function.fromMapData(functionMap);
		}
			
		return toolCall;
	}
	
	public void setResult(String result) {
		if (callback != null) {
			callback.setResult(result);
		}else {
			this.result = result;
			hasResult = true;
			// The response must exist and have at least one choice, which a call built by
			// fromMapData lacks.
			ChatMessage responseMessage = response.getChoices().get(0);
			responseMessage.checkToolCall(request);
		}
	}
	
	/**
	 * Stores the result without going back into the callback, so ToolCallback.setResult can use it
	 * without looping.
	 */
	public void callBackSetResult(String result) {
		this.result = result;
		hasResult = true;
	}
	
	/**
	 * 设置执行命令的回调对象
	 */
	public void setCallback(ToolCallback callback) {
		this.callback = callback;
	}
		
	public String getResult() {
		return result;
	}
	
	public boolean isHasResult() {
		return hasResult;
	}

	/**
	 * Builds a tool-role message from the raw result, without the size limiting that ToolCallback
	 * applies on its normal path.
	 */
	public ChatMessage getResponseMessage() {
		ChatMessage toolMessage = new ChatMessage("tool", null);
		toolMessage.setToolCallId(getId());
		toolMessage.setContent(result);
		return toolMessage;
	}
	
	@JsonIgnore
	public ChatService getChatService() {
		return chatService;
	}

	@JsonIgnore
	public ChatRequest getRequest() {
		return request;
	}

	@JsonIgnore
	public ChatResponse getResponse() {
		return response;
	}

	@JsonIgnore
	public Thing getToolThing() {
		return toolThing;
	}

	public void setToolThing(Thing toolThing) {
		this.toolThing = toolThing;
	}

	public void setFunction(String name, String arguments) throws JsonProcessingException {
		this.function = new Function(name, arguments);
	}
	
	public void setFunction(String name, Map<String, Object> arguments) {
		this.function = new Function(name, arguments);
	}

	public Function getFunction() {
		return function;
	}

	public int getIndex() {
		return index;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}
	
	public Object execute(ActionContext actionContext) {
		if(toolThing != null) {
			String validateMsg = validateArguments(actionContext);
			if (validateMsg != null) {
				// A failed check returns its message as the tool's result instead of running the
				// tool.
				return validateMsg;
			}
			return toolThing.doAction("execute", actionContext, "toolCall", this,  "function", function, "parameters", function.getArgumentsMap(), "uiFactory", uiFactoryForRecord());
		}else {
			// With no tool thing, the result is the function name plus a localized "is not
			// defined" text.
			return function.getName() + UtilString.getString("lang:d=函数为定义。&en= is not defined.", actionContext);
		}
	}

	private Object uiFactoryForRecord() {
		if (request == null) {
			return null;
		}
		return request.getUiComponentFactory(uiEventOwner());
	}

	/**
	 * Finds the message that issued this call, scanning newest first for the same object or a call
	 * with the same non-null id. It then falls back to the response's first choice and finally to
	 * the request's last message. Callers must ensure the request is non-null.
	 */
	private ChatMessage uiEventOwner() {
		List<ChatMessage> messages = request.getMessages();
		if (messages != null && !messages.isEmpty()) {
			for (int i=messages.size() - 1; i >= 0; i--) {
				ChatMessage message = messages.get(i);
				List<ToolCall> toolCalls = message.getToolCalls();
				if (toolCalls != null) {
					for (ToolCall toolCall : toolCalls) {
						if (toolCall == this) {
							return message;
						}
						if (id != null && toolCall != null && id.equals(toolCall.getId())) {
							return message;
						}
					}
				}
			}
		}
		if (response != null && response.getChoices() != null && !response.getChoices().isEmpty()) {
			ChatMessage message = response.getChoices().get(0);
			if (message != null) {
				return message;
			}
		}
		return request.getLastMessage();
	}

	/**
	 * 校验工具调用的参数是否符合工具定义。
	 */
	@SuppressWarnings("unchecked")
	public String validateArguments(ActionContext actionContext) {
		if (function == null) {
			return "函数未定义，无法校验参数";
		}

		try {
			// Any exception from parsing or from the schema casts below is turned into the message
			// in the catch block.
			function.parseArguments();
			Map<String, Object> args = function.getArgumentsMap();
			if (args == null) {
				args = Collections.emptyMap();
			}

			// Without a tool thing only the parsing is checked.
			if (toolThing == null) {
				return null;
			}

			String functionJson = (String) toolThing.doAction("getFunction", actionContext);

			// A blank schema, or one without "parameters", accepts any arguments.
			if (functionJson == null || functionJson.trim().isEmpty()) {
				return null;
			}

			Map<String, Object> functionDef = JacksonFormator.parse(functionJson, Map.class);

			Map<String, Object> parameters = (Map<String, Object>) functionDef.get("parameters");
			if (parameters == null) {
				return null;
			}

			Map<String, Object> properties = (Map<String, Object>) parameters.get("properties");
			List<String> required = (List<String>) parameters.get("required");

			List<String> errors = new ArrayList<>();

			if (required != null) {
				for (String req : required) {
					// A present key with a null value counts as missing: required ["path"] with
					// {"path": null} gives "缺少必填参数'path'".
					if (!args.containsKey(req) || args.get(req) == null) {
						errors.add("缺少必填参数'" + req + "'");
					}
				}
			}

			if (properties != null) {
				for (Map.Entry<String, Object> entry : properties.entrySet()) {
					String paramName = entry.getKey();
					// Absent or null parameters are skipped, since the required check already
					// reports those that matter.
					if (!args.containsKey(paramName) || args.get(paramName) == null) {
						continue;
					}
					Map<String, Object> propDef = (Map<String, Object>) entry.getValue();
					String type = propDef != null ? (String) propDef.get("type") : null;
					if (type == null) {
						continue;
					}
					Object value = args.get(paramName);
					if (!isTypeMatch(type, value)) {
						errors.add("参数'" + paramName + "'类型不正确，期望" + type + "，实际为" + value.getClass().getSimpleName());
					}
				}
			}

			// Each error is reported, joined with a full-width semicolon; null means the arguments
			// are valid.
			return errors.isEmpty() ? null : "参数校验失败: " + String.join("；", errors);
		} catch (Exception e) {
			return "参数校验异常: " + e.getMessage();
		}
	}

	private boolean isTypeMatch(String type, Object value) {
		switch (type) {
		case "string":
			return value instanceof String;
		// "integer" also accepts fractions, so both 1.5 and "1.5" pass, because strings are
		// checked only with Double.parseDouble.
		case "number":
		case "integer":
			if (value instanceof Number) {
				return true;
			}
			if (value instanceof String) {
				try {
					Double.parseDouble((String) value);
					return true;
				} catch (NumberFormatException e) {
					return false;
				}
			}
			return false;
		case "boolean":
			if (value instanceof Boolean) {
				return true;
			}
			if (value instanceof String) {
				return "true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value);
			}
			return false;
		case "array":
			return value instanceof List || value instanceof Object[];
		case "object":
			return value instanceof Map;
		// Unknown schema types always match.
		default:
			return true;
		}
	}
}
