/*
 * Static actions for a JSON chat service over HTTP, each reading "self" and other named variables
 * from the ActionContext. formatRequest merges the thing's parameters, model, stream flag, tools,
 * the request's own parameters and its messages into one JSON body, and links the request to the
 * chat service. parseResponse turns response JSON into a ChatResponse, taking tool calls from
 * tool_calls or, failing that, from DSML markup in the content, plus token usage. isResponseError
 * and parseResponseError read the error object; getUrl and getApiKey prefer a named entry in a
 * shared local API config set over the thing's own values.
 */
package telbedor.ai;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.TokenUsage;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ToolCall;
import telbedor.lang.util.JacksonFormator;
import telbedor.lang.util.UtilData;
import telbedor.lang.util.TelbeDorUtils;

public class DefaultJsonChatService {
	/**
	 * Expects self, chatService and request in the context; the stream variable is copied as is,
	 * null included.
	 */
	public static String formatRequest(ActionContext actionContext) throws Exception{
		Thing self = (Thing) actionContext.getObject("self");
		ChatService chatService = (ChatService) actionContext.getObject("chatService");
		
		Map<String, Object> requestMap = (Map<String, Object>) self.doAction("getRequestParameters", actionContext);
		// getRequestParameters may return null; an empty map is used so the puts below still work.
		if(requestMap == null) {
			requestMap = new HashMap<>();
		}
		//self本身是包含模型属性的，在请求参数中添加模型名称
		String model = (String)self.doAction("getModel", actionContext);
		// Model, stream and tools are put before the request's own parameters are merged, so a
		// request parameter with the same key replaces them; messages is put last and cannot be
		// overridden.
		requestMap.put("model", model);
		//是否是流的方式响应结果
		requestMap.put("stream", actionContext.get("stream"));
		
		//获取tools
		String toolsJson = chatService.getToolsJson();
		if(toolsJson != null) {
			// The tools JSON is parsed into a list so it is embedded as a JSON array, not as a
			// quoted string.
			Object tools = JacksonFormator.parse(toolsJson, List.class);
			requestMap.put("tools", tools);
		}
		
		ChatRequest request = (ChatRequest) actionContext.getObject("request");
		// parseMessage later reads the chat service from the request and casts it to
		// JsonChatService, so this link must be set before any response is parsed.
		request.setChatService(chatService);
		if(request.getRequestParameters() != null) {
			requestMap.putAll(request.getRequestParameters());
		}
		requestMap.put("messages", request.getMessageMapList());
		return JacksonFormator.formatObject(requestMap, true);
	}
	
	/*可以接收2种类型的响应消息
	"choices":[{
	"finish_reason":"tool_calls",//stop, tool_calls
	"message":{
	    "content":"...",
	    "role":"assistant",
	    "tool_calls":[{
	        "id":"call_2865018573514603300",
	        "type":"function",
	        "function":{
	            "name":"send_email",
	            "arguments":"{\"subject\": \"SYSTEM FAILURE: Exchange Rate API Down\", \"body\": " +
	                "\"url: http://example.com/api/transactions\n error message summary: " +
	                "The exchange rate service (api.exchangerate-api.com) has been unresponsive " +
	                "or timing out for 10 consecutive minutes. " +
	                "No transactions have been processed since 13:15. \n" + 
	                "system status: Degraded (Stalled Transactions) \n" +
	                "action taken: Please investigate endpoint health." +
	                "\"}"
	        }
	    }
	    ]
	},
	"finish_reason":"stop",
	"delta":{
		"content":"...",
		"role":"assistant"
	}
	}]*/
	private static ChatMessage parseMessage(ChatRequest request, ChatResponse response, Map message) throws JsonProcessingException {
		// Returns null for a null message, so callers can pass the message, delta and top-level
		// message fields without checking them first.
		if (message != null) {
			String role = (String) message.get("role");
			// A missing or empty role defaults to assistant.
			if (role == null || role.isEmpty()) {
				role = "assistant";
			}

			String content = (String) message.get("content");
			String reasoningContent = (String) message.get("reasoning_content");
			List<Map<String, Object>> toolCalls = (List<Map<String, Object>>) message.get("tool_calls");
			List<ToolCall> toolList = null;
			JsonChatService chatService = (JsonChatService) request.getChatService();
			if (toolCalls != null) {
				toolList = new ArrayList<ToolCall>();
				for (Map<String, Object> toolCallMap : toolCalls) {
					// Each entry becomes a ToolCall with its id, type and index; a missing index
					// becomes 0.
					String id = (String) toolCallMap.get("id");
					String type = (String) toolCallMap.get("type");
					int index = UtilData.getInt(toolCallMap.get("index"), 0);
                    ToolCall toolCall = new ToolCall(request.getChatService(), request, response, id, type, index);

					Map<String, Object> functionMap = (Map<String, Object>) toolCallMap.get("function");
					String name = (String) functionMap.get("name");
					// The tool Thing is found by the function name given in the call.
					toolCall.setToolThing(chatService.getToolByFunctionName(name));
					
					Object args = functionMap.get("arguments");
					
					//arguments可能已是Map，也可能是json格式的字符串
					if(args instanceof Map) {
						toolCall.setFunction(name, (Map<String, Object>) args);
					}else {
						String arguments = (String) args;
						toolCall.setFunction(name, arguments);
					}
					
					toolList.add(toolCall);
				}
			}

			// When `tool_calls` is absent, tool calls embedded in content as DSML markup
			// are parsed out and the markup is removed from the content.
			String finalContent = content;
			List<ToolCall> dsmlCalls = null;
			// DSML is looked for only when tool_calls is absent; an empty tool_calls list still
			// counts as present and blocks it.
			if (toolList == null && DsmlSupport.maybeHasDsml(content)) {
				dsmlCalls = DsmlSupport.parse(content, request, response, chatService);
				// With no invoke elements found, the content is kept unchanged even if it mentions
				// DSML, and no tool calls are set.
				if (!dsmlCalls.isEmpty()) {
					finalContent = DsmlSupport.clean(content);
				} else {
					dsmlCalls = null;
				}
			}

			ChatMessage chatMessage = new ChatMessage(role, finalContent, reasoningContent);
			// At most one of the two lists is non-null here, since DSML parsing runs only when
			// toolList is null.
			if (dsmlCalls != null) {
				chatMessage.setToolCalls(dsmlCalls);
			}
			if (toolList != null) {
				chatMessage.setToolCalls(toolList);
			}
			// The message is added to the response before returning, so callers only need to set
			// the finish reason on it.
			response.addMessage(chatMessage);
			return chatMessage;
		}
		return null;
	}

	public static ChatResponse parseResponse(ActionContext actionContext) throws JsonProcessingException {
		String responseJson = (String) actionContext.getObject("responseJson");
		ChatRequest request = (ChatRequest) actionContext.getObject("request");
		ChatResponse response = new ChatResponse(request);

		Map data = JacksonFormator.parse(responseJson, Map.class);
		List<Map> choices = (List<Map>) data.get("choices");// delta type
		if (choices != null) {
			// Each choice may carry a full message, a streaming delta, or both; each one present
			// becomes its own ChatMessage with the choice's finish_reason.
			for (Map messageData : choices) {
				Map message = (Map) messageData.get("message");
				ChatMessage chatMessage = parseMessage(request, response, message);
				if (chatMessage != null) {
					chatMessage.setFinishReason((String) messageData.get("finish_reason"));
				}
				message = (Map) messageData.get("delta");
				chatMessage = parseMessage(request, response, message);
				if (chatMessage != null) {
					chatMessage.setFinishReason((String) messageData.get("finish_reason"));
				}
			}
		}
		// The top-level message is parsed even when choices was present, so one response can add
		// messages from both shapes.
		Map message = (Map) data.get("message");// content type
		parseMessage(request, response, message);

		// usage
		/*
		 * "usage": {
		"prompt_tokens": 97,
		"completion_tokens": 283,
		"total_tokens": 380,
		"prompt_cache_hit_tokens": 0,
	    "prompt_cache_miss_tokens": 97
		}
		 */
		Map usage = (Map)data.get("usage");
		// Usage fields missing from the object default to 0, so with prompt_tokens 97 and no cache
		// fields, hit and miss tokens are both 0.
		if(usage != null) {
			TokenUsage tokenUsage = new TokenUsage();
			tokenUsage.setCompletionTokens(UtilData.getInt(usage.get("completion_tokens"), 0));
			tokenUsage.setTotalTokens(UtilData.getInt(usage.get("total_tokens"), 0));
			tokenUsage.setPromptTokens(UtilData.getInt(usage.get("prompt_tokens"), 0));
			tokenUsage.setHitTokens(UtilData.getInt(usage.get("prompt_cache_hit_tokens"), 0));
			tokenUsage.setMissTokens(UtilData.getInt(usage.get("prompt_cache_miss_tokens"), 0));
			response.setUsage(tokenUsage);
		}
		
		return response;
	}

	/**
	 * Only a non-null error field in the body is checked; the HTTP status is not consulted here.
	 */
	public static boolean isResponseError(ActionContext actionContext) throws JsonProcessingException {
		String responseJson = (String) actionContext.getObject("responseJson");
		Map<String, Object> responseMap = JacksonFormator.parse(responseJson, Map.class);
		return responseMap.get("error") != null;
	}

	public static ChatResponseError parseResponseError(ActionContext actionContext) throws JsonProcessingException {
		String responseJson = (String) actionContext.getObject("responseJson");
		Response response = (Response)actionContext.getObject("response");
		// Three outcomes: an error object gives its code and message; JSON without one gives a
		// fixed code with the raw body as message; a parse failure gives the HTTP status code with
		// the raw body.
		try {
			Map<String, Object> mapData = (Map<String, Object>) JacksonFormator.parse(responseJson, Map.class);
			mapData = (Map<String, Object>) mapData.get("error");
			if (mapData != null) {
				String code = UtilData.getString(mapData.get("code"), null);
				String message = UtilData.getString(mapData.get("message"), null);
				return new ChatResponseError(code, message);
			} else {
				return new ChatResponseError("Can't parse response err", responseJson);
			}
		}catch (Exception e) {
			return new ChatResponseError("" + response.code(), responseJson);
		}
	}

	public static Map<String, Object> getHeaders(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");

		Map<String, Object> headers = new HashMap<>();
		// The key is sent as a bearer token taken from getApiKey, so a named config's key applies
		// here too.
		headers.put("Authorization", "Bearer " + self.doAction("getApiKey", actionContext));
		return headers;
	}

	public static String getUrl(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		
		// The shared API config set is a local Thing created on first use, so the lookup works
		// even with no config saved.
		Thing apiSet = TelbeDorUtils.getThingIfNotExistsCreate("_local.telbedor.config.ApiConfigSet", "_local", "telbedor.lang.ai.ApiConfigSet");
		
		String apiConfig = (String)self.doAction("getApiConfig", actionContext);
		// A named config's non-empty url wins; a blank config name, missing config or empty url
		// falls back to getSelfUrl.
		if(apiConfig != null && !apiConfig.isEmpty()) {
			Thing config = (Thing) apiSet.doAction("getApiConfig", actionContext, "name", apiConfig);
			if(config != null) {
				String url = (String)config.doAction("getUrl", actionContext);
				if(url != null && !url.isEmpty()) {
					return url;
				}
			}
		}
		return (String) self.doAction("getSelfUrl", actionContext);
	}

	public static String getApiKey(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");

		/**
		 * Build telbedor.lang.ai.ApiConfigSet
		 */
		Thing apiSet = TelbeDorUtils.getThingIfNotExistsCreate("_local.telbedor.config.ApiConfigSet", "_local", "telbedor.lang.ai.ApiConfigSet");
		
		// Same precedence as getUrl: the named config's non-empty key, else getSelfApiKey.
		String apiConfig = (String)self.doAction("getApiConfig", actionContext);
		if(apiConfig != null && !apiConfig.isEmpty()) {
			Thing config = (Thing) apiSet.doAction("getApiConfig", actionContext, "name", apiConfig);
			if(config != null) {
				String apiKey = (String)config.doAction("getApiKey", actionContext);
				if(apiKey != null && !apiKey.isEmpty()) {
					return apiKey;
				}
			}
		}
		
		return (String) self.doAction("getSelfApiKey", actionContext);
	}

	// ── DSML parsing with named-group arguments ───────────────────────────────
	// Named groups keep each parameter name tied to its value.
	// The pipes in "<｜DSML｜" may be the full-width U+FF5C or an ASCII '|';
	// both are accepted via [\uFF5C|]{1,2}.

	private static class DsmlToolCalls {
		final List<ToolCall> calls = new ArrayList<ToolCall>();
		String cleaned = "";
	}

	private static final Pattern DSML_INVOKE = Pattern.compile(
			"<[\uFF5C|]{1,2}DSML[\uFF5C|]{1,2}\\s*invoke\\s+name=[\"']([^\"']+)[\"']\\s*>(.*?)</[\uFF5C|]{1,2}DSML[\uFF5C|]{1,2}\\s*invoke\\s*>",
			Pattern.DOTALL);
	private static final Pattern DSML_PARAM = Pattern.compile(
			"<[\uFF5C|]{1,2}DSML[\uFF5C|]{1,2}\\s*parameter\\s+name=[\"']([^\"']+)[\"']\\s*>(.*?)</[\uFF5C|]{1,2}DSML[\uFF5C|]{1,2}\\s*parameter\\s*>",
			Pattern.DOTALL);
	private static final Pattern DSML_TAG = Pattern.compile("</?[\uFF5C|]{1,2}DSML[\uFF5C|]{1,2}[^>]*>");

	private static DsmlToolCalls parseDsmlToolCalls(ChatRequest request, ChatResponse response,
			JsonChatService chatService, String content) {
		try {
			DsmlToolCalls result = new DsmlToolCalls();
			Matcher mi = DSML_INVOKE.matcher(content);
			int index = 0;
			while (mi.find()) {
				String name = mi.group(1);
				String body = mi.group(2);
				Map<String, Object> args = new LinkedHashMap<String, Object>();
				Matcher mp = DSML_PARAM.matcher(body);
				while (mp.find()) {
					String pname = mp.group(1);
					String pvalue = mp.group(2).trim();
					Object value = pvalue;
					boolean maybeJson = pvalue.startsWith("{") || pvalue.startsWith("[") || pvalue.startsWith("\"")
							|| pvalue.equals("true") || pvalue.equals("false") || pvalue.equals("null")
							|| pvalue.matches("-?\\d+(\\.\\d+)?");
					if (maybeJson) {
						try {
							value = JacksonFormator.parse(pvalue, Object.class);
						} catch (Exception ignore) {
							// not actually JSON; keep as text
						}
					}
					args.put(pname, value);
				}
				ToolCall toolCall = new ToolCall(request.getChatService(), request, response,
						"dsml_" + System.currentTimeMillis() + "_" + index, "function", index);
				if (chatService != null) {
					try {
						toolCall.setToolThing(chatService.getToolByFunctionName(name));
					} catch (Exception ignore) {
					}
				}
				toolCall.setFunction(name, args);
				result.calls.add(toolCall);
				index++;
			}
			// strip every DSML tag so the leaked XML doesn't pollute chat history,
			// even if it appears outside or without matched invoke/parameter pairs
			result.cleaned = DSML_TAG.matcher(content).replaceAll("").trim();
			return result;
		} catch (Exception e) {
			return null;
		}
	}
}
