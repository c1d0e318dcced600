/*
 * Static handlers for Cloudsway chat, Baidu-style completion, embedding JSON, speech and video
 * requests, each run with a Thing bound to "self" in the ActionContext. Each request method reads
 * its settings through that thing's getter actions and builds a Bearer Authorization header from
 * the configured ak, or from the default ak when no config thing is set. It then runs the
 * postJson, postJsonStream or request Action taken from the context. The chat and completion
 * methods put "chatThing" and "requestJson" into the variables map given to the post action. The
 * on*Request* callbacks read "chatThing" from their context, parse the JSON and forward to that
 * thing's onResult, onStreamResult, onError, onFailure or onStreamRequestFinished; the plain on*
 * handlers only log.
 */
package telbedor.ai.cloudsway;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.xmeta.Action;
import org.xmeta.ActionContext;
import org.xmeta.ActionException;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.executor.Executor;
import telbedor.lang.util.JacksonFormator;
import telbedor.lang.util.UtilData;
import telbedor.lang.util.TelbeDorUtils;

public class CloudswayActions {
	/**
	 * Sends a chat request to url + "/chat/completions" and, when run synchronously, parses the
	 * reply into a ChatResponse thing. An "error" object in the reply is thrown as an
	 * ActionException carrying its message. When async, the post action's result is returned
	 * unparsed and the reply arrives through the onChatRequest* callbacks.
	 */
	public static Object chat(ActionContext actionContext) throws JsonProcessingException{
		Thing self = (Thing) actionContext.getObject("self");
		Boolean async = (Boolean) self.doAction("isAsync", actionContext);
		String url = (String) self.doAction("getUrl", actionContext);
		Thing chatRequest = (Thing) self.doAction("getChatRequest", actionContext);
		Map<String, Object> variables = (Map<String, Object>) self.doAction("getVariables", actionContext);
		Thing httpClient = (Thing) self.doAction("getOkHttpClient", actionContext);
		Thing config = (Thing) self.doAction("getCloudswayConfig", actionContext);
		
		// The header is built before the request check, so a missing config still gets the default
		// ak rather than failing.
		Map<String, String> headers = new HashMap<>();
		if(config == null) {
			headers.put("Authorization", "Bearer " + CloudswayConfig.getDefaultAk());
		}else {
			headers.put("Authorization", "Bearer " + config.getStringBlankAsNull("ak"));
		}
		
		if(chatRequest == null) {
			throw new ActionException("Request is null, thing=" + self.getMetadata().getPath());
		}
		
		// A streaming request is always run async, whatever isAsync returned, so the method
		// returns at the async branch without parsing any text.
		if(chatRequest.getBoolean("stream")){
			async = true;
		}
		
		// A map returned by getVariables is changed in place: chatThing and requestJson are added
		// to the caller's own map.
		if(variables == null){
			variables = new HashMap<String, Object>();
		}
		// The callbacks find this thing as "chatThing" and send their results back to it.
		variables.put("chatThing", self);
		String json = (String) chatRequest.doAction("toJsonData", actionContext);
		variables.put("requestJson", json);
		
		Action action = null;
		//调用请求动作
		if(chatRequest.getBoolean("stream")){
			action = (Action) actionContext.getObject("postJsonStream");
		}else{
			action = (Action) actionContext.getObject("postJson");
		}
		// The base url carries no path of its own here; for example "base/v1" becomes
		// "base/v1/chat/completions".
		url = url + "/chat/completions";
		Object result = action.run(actionContext, "json", json, "url", url, "variables", variables, "async", async, "httpClient", httpClient, "headers", headers);
		// A null async flag, left unchanged when stream is false, counts as synchronous, so the
		// result must then be the reply text.
		if(async != null && async){
			return result;
		}else{
			String resultJson = (String) result;
			Map<String, Object> jsonData = (Map<String, Object>) JacksonFormator.parse(resultJson, Map.class);
			if(jsonData.get("error") != null){
				Thing errorMsg = JacksonFormator.parseThing((Map<String, Object>)jsonData.get("error"), World.getInstance().getThing("telbedor.ai.cloudsway.ErrorMessage"), actionContext);
				throw new ActionException(errorMsg.getString("message"));
			}else{
				return JacksonFormator.parseThing(jsonData, World.getInstance().getThing("telbedor.ai.cloudsway.ChatResponse"), actionContext);
			}
		}
	}
	
	/**
	 * Passes the failure on to the chat thing's onFailure in the current context; no exception is
	 * added as "e" here.
	 */
	public static void onChatRequestFailure(ActionContext actionContext){
		Thing chatThing = (Thing) actionContext.getObject("chatThing");
		chatThing.doAction("onFailure", actionContext);
	}
	
	/**
	 * Async non-stream callback: one full reply text in "json". An "error" object goes to onError
	 * with the parsed errorMsg and its code and message; a success goes to onResult. Any
	 * exception, including unparsable text, goes to onFailure as "e".
	 */
	public static void onChatRequestResponse(ActionContext actionContext){
		Thing chatThing = (Thing) actionContext.getObject("chatThing");
		String json = (String) actionContext.getObject("json");
		try{
			Map<String, Object> jsonData = (Map<String, Object>) JacksonFormator.parse(json, Map.class);
			if(jsonData.get("error") != null){
				Thing errorMsg = JacksonFormator.parseThing((Map<String, Object>)jsonData.get("error"), World.getInstance().getThing("telbedor.ai.cloudsway.ErrorMessage"), actionContext);
				chatThing.doAction("onError", actionContext, "errorMsg" , errorMsg, "code", errorMsg.getString("code"), "message", errorMsg.getString("message"));
			}else{
				Thing result = JacksonFormator.parseThing(jsonData, World.getInstance().getThing("telbedor.ai.cloudsway.ChatResponse"), actionContext);
				chatThing.doAction("onResult", actionContext, "result", result);
			}
		}catch (Exception e) {
			chatThing.doAction("onFailure",actionContext, "e", e);
		}
	}
	
	/**
	 * Same handling as onChatRequestResponse but for one streamed chunk, so each chunk that parses
	 * becomes its own onStreamResult call.
	 */
	public static void onChatRequestStreamResponse(ActionContext actionContext){
		Thing chatThing = (Thing) actionContext.getObject("chatThing");
		String json = (String) actionContext.getObject("json");
		try{
			Map<String, Object> jsonData = (Map<String, Object>) JacksonFormator.parse(json, Map.class);
			if(jsonData.get("error") != null){
				Thing errorMsg = JacksonFormator.parseThing((Map<String, Object>)jsonData.get("error"), World.getInstance().getThing("telbedor.ai.cloudsway.ErrorMessage"), actionContext);
				chatThing.doAction("onError", actionContext, "errorMsg" , errorMsg, "code", errorMsg.getString("code"), "message", errorMsg.getString("message"));
			}else{
				Thing result = JacksonFormator.parseThing(jsonData, World.getInstance().getThing("telbedor.ai.cloudsway.ChatResponse"), actionContext);
				chatThing.doAction("onStreamResult", actionContext, "result", result);
			}
		}catch (Exception e) {
			chatThing.doAction("onFailure",actionContext, "e", e);
		}
	}
	
	/**
	 * Called once the stream is over; chunk callbacks end before it only if the post action calls
	 * them in that order.
	 */
	public static void onChatRequestStreamEnd(ActionContext actionContext){
		Thing chatThing = (Thing) actionContext.getObject("chatThing");
		chatThing.doAction("onStreamRequestFinished", actionContext);
	}
	
	/**
	 * Default onFailure: logs a warning tagged with the thing's path, with whatever exception sits
	 * in "e" (possibly null).
	 */
	public static void onChatFailure(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		String TAG = self.getMetadata().getPath();
		Exception e = (Exception) actionContext.getObject("e");
		Executor.warn(TAG, "Chat request failure", e);
	}
	
	/**
	 * Default onResult logs the result thing's "result" attribute.
	 */
	public static void onChatResult(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		Thing result = (Thing) actionContext.getObject("result");
		String TAG = self.getMetadata().getPath();
		Executor.info(TAG, result.getString("result"));
	}
	
	/**
	 * Default onStreamResult logs each chunk's "result" attribute the same way.
	 */
	public static void onChatStreamResult(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		Thing result = (Thing) actionContext.getObject("result");
		String TAG = self.getMetadata().getPath();
		Executor.info(TAG, result.getString("result"));
	}
	
	/**
	 * Completion request in the Baidu style: it sends no Authorization header and puts an
	 * access_token query parameter on the url instead. Errors are detected by a top-level
	 * "error_code" rather than an "error" object, and a success parses into a CompletionResponse
	 * thing.
	 */
	public static Object completion(ActionContext actionContext) throws JsonProcessingException{
		Thing self = (Thing) actionContext.getObject("self");
		Boolean async = (Boolean) self.doAction("isAsync", actionContext);
		String url = (String) self.doAction("getUrl", actionContext);
		String apiName = (String) self.doAction("getApiAddress", actionContext);
		Thing chatRequest = (Thing) self.doAction("getRequest", actionContext);
		Map<String, Object> variables = (Map<String, Object>) self.doAction("getVariables", actionContext);
		Thing httpClient = (Thing) self.doAction("getOkHttpClient", actionContext);
		Thing baiduApp = (Thing) self.doAction("getBaiduApp", actionContext);
		// Without a configured app, a shared default app thing is created under _local the first
		// time and reused after that.
		if(baiduApp == null) {
			baiduApp = TelbeDorUtils.getThingIfNotExistsCreate("_local.telbedor.config.DefaultBaiduApp", "_local", "telbedor.baidu.BaiduApp");
		}
		if(chatRequest == null) {
			throw new ActionException("Request is null, thing=" + self.getMetadata().getPath());
		}
		
		if(chatRequest.getBoolean("stream")){
			async = true;
		}
		
		// The api name is joined straight onto the url, with no separator added, and only when it
		// is non-null and non-empty.
		if(apiName != null && !"".equals(apiName)) {
			url = url + apiName;
		}
		
		// Example: url "base/chat" with apiName "x" and token T gives "base/chatx?access_token=T".
		if(!url.contains("?")) {
			url = url + "?";
		}
		// The token is requested from the app on every call, before the request is sent.
		String access_token = (String) baiduApp.doAction("getAccessToken", actionContext);
		url = url + "access_token=" + access_token;
		
		if(variables == null){
			variables = new HashMap<String, Object>();
		}
		variables.put("chatThing", self);
		String json = (String) chatRequest.doAction("toJsonData", actionContext);
		variables.put("requestJson", json);
		
		Action action = null;
		//调用请求动作
		if(chatRequest.getBoolean("stream")){
			action = (Action) actionContext.getObject("postJsonStream");
		}else{
			action = (Action) actionContext.getObject("postJson");
		}
		// No headers argument is passed here, unlike chat.
		Object result = action.run(actionContext, "json", json, "url", url, "variables", variables, "async", async, "httpClient", httpClient);
		if(async != null && async){
			return result;
		}else{
			String resultJson = (String) result;
			Map<String, Object> jsonData = (Map<String, Object>) JacksonFormator.parse(resultJson, Map.class);
			// The whole reply map, not a nested object, is parsed as the error, and its message is
			// read from "error_msg".
			if(jsonData.get("error_code") != null){
				Thing errorMsg = JacksonFormator.parseThing(jsonData, World.getInstance().getThing("telbedor.ai.cloudsway.ErrorMessage"), actionContext);
				throw new ActionException(errorMsg.getString("error_msg"));
			}else{
				return JacksonFormator.parseThing(jsonData, World.getInstance().getThing("telbedor.baidu.ai.chat.CompletionResponse"), actionContext);
			}
		}
	}
	
	/**
	 * Passes a completion failure on to the chat thing's onFailure, as onChatRequestFailure does.
	 */
	public static void onCompletionRequestFailure(ActionContext actionContext){
		Thing chatThing = (Thing) actionContext.getObject("chatThing");
		chatThing.doAction("onFailure", actionContext);
	}
	
	/**
	 * Async non-stream completion callback. The error check uses top-level "error_code", and
	 * onError receives only errorMsg, without the separate code and message that the chat
	 * callbacks pass.
	 */
	public static void onCompletionRequestResponse(ActionContext actionContext){
		Thing chatThing = (Thing) actionContext.getObject("chatThing");
		String json = (String) actionContext.getObject("json");
		try{
			Map<String, Object> jsonData = (Map<String, Object>) JacksonFormator.parse(json, Map.class);
			if(jsonData.get("error_code") != null){
				Thing errorMsg = JacksonFormator.parseThing(jsonData, World.getInstance().getThing("telbedor.ai.cloudsway.ErrorMessage"), actionContext);
				chatThing.doAction("onError", actionContext, "errorMsg" , errorMsg);
			}else{
				Thing result = JacksonFormator.parseThing(jsonData, World.getInstance().getThing("telbedor.baidu.ai.chat.CompletionResponse"), actionContext);
				chatThing.doAction("onResult", actionContext, "result", result);
			}
		}catch (Exception e) {
			chatThing.doAction("onFailure",actionContext, "e", e);
		}
	}
	
	/**
	 * Streamed completion chunk: an error goes to onError, a success becomes an onStreamResult
	 * call, and any exception goes to onFailure.
	 */
	public static void onCompletionRequestStreamResponse(ActionContext actionContext){
		Thing chatThing = (Thing) actionContext.getObject("chatThing");
		try{
			// Each chunk arrives as the JSON text "json", as in the chat stream; text that does not
			// parse ends up in onFailure.
			Map<String, Object> jsonData = (Map<String, Object>) JacksonFormator.parse((String) actionContext.getObject("json"), Map.class);
			if(jsonData.get("error_code") != null){
				// Error chunks here are parsed with the telbedor.baidu.ai.ErrorMessage descriptor,
				// while the non-stream completion path uses the cloudsway one.
				Thing errorMsg = JacksonFormator.parseThing(jsonData, World.getInstance().getThing("telbedor.baidu.ai.ErrorMessage"), actionContext);
				chatThing.doAction("onError", actionContext, "errorMsg" , errorMsg);
			}else{
				Thing result = JacksonFormator.parseThing(jsonData, World.getInstance().getThing("telbedor.baidu.ai.chat.CompletionResponse"), actionContext);
				chatThing.doAction("onStreamResult", actionContext, "result", result);
			}
		}catch (Exception e) {
			chatThing.doAction("onFailure",actionContext, "e", e);
		}
	}
	
	/**
	 * End of a completion stream, forwarded as onStreamRequestFinished.
	 */
	public static void onCompletionRequestStreamEnd(ActionContext actionContext){
		Thing chatThing = (Thing) actionContext.getObject("chatThing");
		chatThing.doAction("onStreamRequestFinished", actionContext);
	}
	
	/**
	 * Default completion onFailure: logs a warning tagged with the thing's path.
	 */
	public static void onCompletionFailure(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		String TAG = self.getMetadata().getPath();
		Exception e = (Exception) actionContext.getObject("e");
		Executor.warn(TAG, "Completion request failure", e);
	}
	
	/**
	 * Default completion onResult logs the result's "result" attribute.
	 */
	public static void onCompletionResult(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		Thing result = (Thing) actionContext.getObject("result");
		String TAG = self.getMetadata().getPath();
		Executor.info(TAG, result.getString("result"));
	}
	
	/**
	 * Default completion onStreamResult logs each chunk's "result" attribute.
	 */
	public static void onCompletionStreamResult(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		Thing result = (Thing) actionContext.getObject("result");
		String TAG = self.getMetadata().getPath();
		Executor.info(TAG, result.getString("result"));
	}
	
	
	/**
	 * Builds the embedding request body as a JSON object with user_id and the input list; getInput
	 * must return a List of strings.
	 */
	public static String embeddingRequestToJson(ActionContext actionContext) throws Exception{
		Thing self = (Thing) actionContext.getObject("self");
		String user_id = (String) self.doAction("getUser_id", actionContext);
		List<String> input = (List<String>) self.doAction("getInput", actionContext);
		
		Map<String, Object> data = new HashMap<>();
		data.put("user_id", user_id);
		data.put("input", input);
		return JacksonFormator.formatObject(data);
	}
	
	/**
	 * Generic request: the url and the body from getJson are used as given, and the raw result of
	 * the post action is returned with no parsing or error check.
	 */
	public static Object cloudswayRequest(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Boolean async = (Boolean) self.doAction("isAsync", actionContext);
		String url = (String) self.doAction("getUrl", actionContext);
		Map<String, Object> variables = (Map<String, Object>) self.doAction("getVariables", actionContext);
		Thing httpClient = (Thing) self.doAction("getOkHttpClient", actionContext);
		Thing config = (Thing) self.doAction("getCloudswayConfig", actionContext);
		
		Map<String, String> headers = new HashMap<>();
		if(config == null) {
			headers.put("Authorization", "Bearer " + CloudswayConfig.getDefaultAk());
		}else {
			headers.put("Authorization", "Bearer " + config.getStringBlankAsNull("ak"));
		}

		if(variables == null){
			variables = new HashMap<String, Object>();
		}
		variables.put("chatThing", self);
		String json = (String) self.doAction("getJson", actionContext);
		variables.put("requestJson", json);
		
		// Here the stream flag only selects postJsonStream; unlike chat it does not force async.
		Boolean stream = (Boolean) self.doAction("isStream", actionContext);

		Action action = (Action) actionContext.getObject("postJson");
		if(UtilData.isTrue(stream)){
			action = (Action) actionContext.getObject("postJsonStream");
		}

		return action.run(actionContext, "json", json, "url", url, "variables", variables, "async", async, "httpClient", httpClient, "headers", headers);
	}
	
	/**
	 * Text-to-speech: posts a JSON body of model, voice, response_format, input and speed to url +
	 * "/audio/speech", then returns the response body as bytes.
	 */
	public static byte[] oSpeech(ActionContext actionContext) throws Exception {
		Thing self = (Thing) actionContext.getObject("self");
		String url = (String) self.doAction("getUrl", actionContext);
		Thing httpClient = (Thing) self.doAction("getOkHttpClient", actionContext);
		Thing config = (Thing) self.doAction("getCloudswayConfig", actionContext);
		
		Map<String, String> headers = new HashMap<>();
		if(config == null) {
			headers.put("Authorization", "Bearer " + CloudswayConfig.getDefaultAk());
		}else {
			headers.put("Authorization", "Bearer " + config.getStringBlankAsNull("ak"));
		}
		
		String model = (String) self.doAction("getModel", actionContext);
		String voice = (String) self.doAction("getVoice", actionContext);
		String response_format = (String) self.doAction("getResponse_format", actionContext);
		String input = (String) self.doAction("getInput", actionContext);
		// The cast requires getSpeed to return a Float or null here, while narShortTextToSpeech
		// casts the same getter's result to String.
		Float speed = (Float) self.doAction("getSpeed", actionContext);
		Map<String, Object> data = new HashMap<>();
		data.put("model", model);
		data.put("voice", voice);
		data.put("response_format", response_format);
		data.put("input", input);
		data.put("speed", speed);
		
		String json = JacksonFormator.formatObject(data);
		url = url + "/audio/speech";
		Action request = (Action)actionContext.getObject("request");
		Response response = (Response) request.run(actionContext, "json", json, "url", url,  "httpClient", httpClient, "headers", headers);
		
		// The whole body is read into memory at once, and the status code is not checked before
		// reading.
		return response.body().bytes();
	}
	
	/**
	 * Text-to-speech where the settings travel in the url query and the text is passed to the
	 * request action as "input" instead of a JSON body.
	 */
	public static byte[] narShortTextToSpeech(ActionContext actionContext) throws IOException {
		Thing self = (Thing) actionContext.getObject("self");
		String url = (String) self.doAction("getUrl", actionContext);
		Thing httpClient = (Thing) self.doAction("getOkHttpClient", actionContext);
		Thing config = (Thing) self.doAction("getCloudswayConfig", actionContext);
		
		Map<String, String> headers = new HashMap<>();
		if(config == null) {
			headers.put("Authorization", "Bearer " + CloudswayConfig.getDefaultAk());
		}else {
			headers.put("Authorization", "Bearer " + config.getStringBlankAsNull("ak"));
		}
		
		Boolean longText = (Boolean) self.doAction("isLongText", actionContext);
		//非长文本需要通过headers来定义返回数据的content type
		if(longText == null || !longText) {
			headers.put("Accept", "application/octet-stream");
		}
		
		String voice = (String) self.doAction("getVoice", actionContext);
		String response_format = (String) self.doAction("getResponse_format", actionContext);
		String input = (String) self.doAction("getInput", actionContext);
		// The volume comes from a getter named "getVoice-volume", matching the query key it fills.
		String volume = (String) self.doAction("getVoice-volume", actionContext);
		String speed = (String) self.doAction("getSpeed", actionContext);
		
		// Example: format "mp3", voice "v1", speed "1", volume "2" gives
		// "/tts-n/text-to-speech/mp3?voice=v1&voice-speed=1&voice-volume=2". Values are appended
		// without URL encoding.
		url = url + "/tts-n/text-to-speech/" + response_format;
		
		url = url + "?voice=" + voice;
		url = url + "&voice-speed=" + speed;
		url = url + "&voice-volume=" + volume;
		
		Action request = (Action)actionContext.getObject("request");
		
		Response response = (Response) request.run(actionContext, "input", input, "url", url, "httpClient", httpClient, "headers", headers);
		
		return response.body().bytes();
	}
	
	/**
	 * Starts a video generation task by posting prompt, negativePrompt, config.sourceImage and
	 * settings (seed, duration, aspectRatio) to url + "/video/generate". It returns the taskId,
	 * which maaSHaiperVideoTask can then query.
	 */
	public static String maaSHaiperVideo(ActionContext actionContext) throws Exception {
		Thing self = (Thing) actionContext.getObject("self");
		String url = (String) self.doAction("getUrl", actionContext);
		Thing httpClient = (Thing) self.doAction("getOkHttpClient", actionContext);
		Thing config = (Thing) self.doAction("getCloudswayConfig", actionContext);
		
		Map<String, String> headers = new HashMap<>();
		if(config == null) {
			headers.put("Authorization", "Bearer " + CloudswayConfig.getDefaultAk());
		}else {
			headers.put("Authorization", "Bearer " + config.getStringBlankAsNull("ak"));
		}
		headers.put("Accept", "application/octet-stream");
		
		String prompt = (String) self.doAction("getPrompt", actionContext);
		String negativePrompt = (String) self.doAction("getNegativePrompt", actionContext);
		
		String sourceImage = (String) self.doAction("getSourceImage", actionContext);
		
		Integer seed = (Integer) self.doAction("getSeed", actionContext);
		Integer duration = (Integer) self.doAction("getDuration", actionContext);
		String aspectRatio = (String) self.doAction("getAspectRatio", actionContext);
		
		Map<String, Object> data = new HashMap<>();
		data.put("prompt", prompt);
		data.put("negativePrompt", negativePrompt);
		
		Map<String, Object> configData = new HashMap<String, Object>();
		configData.put("sourceImage", sourceImage);
		data.put("config", configData);
		
		Map<String, Object> settings = new HashMap<String, Object>();
		settings.put("seed", seed);
		settings.put("duration", duration);
		settings.put("aspectRatio", aspectRatio);
		
		data.put("settings", settings);
		
		String json = JacksonFormator.formatObject(data);
		url = url + "/video/generate";
		Action request = (Action)actionContext.getObject("request");
		Response response = (Response) request.run(actionContext, "json", json, "url", url, "httpClient", httpClient, "headers", headers);
		
		String resJson = response.body().string();
		// A body starting with "{" is parsed and only its taskId is returned, which is null if
		// that key is absent. Any other body, for example plain text, is returned as it is, so
		// callers get either an id or raw text.
		if(resJson.trim().startsWith("{")) {
			Map<String, Object> resData = (Map<String, Object>) JacksonFormator.parse(resJson, Map.class);
			return (String) resData.get("taskId");
		}else {
			return resJson;
		}
	}
	
	/**
	 * Fetches the state of a video task from url + "/video/tasks/" + taskId and returns the parsed
	 * JSON map; a body that is not a JSON object makes the parse throw.
	 */
	public static Map<String, Object> maaSHaiperVideoTask(ActionContext actionContext) throws IOException {
		Thing self = (Thing) actionContext.getObject("self");
		String url = (String) self.doAction("getUrl", actionContext);
		Thing httpClient = (Thing) self.doAction("getOkHttpClient", actionContext);
		Thing config = (Thing) self.doAction("getCloudswayConfig", actionContext);
		
		Map<String, String> headers = new HashMap<>();
		if(config == null) {
			headers.put("Authorization", "Bearer " + CloudswayConfig.getDefaultAk());
		}else {
			headers.put("Authorization", "Bearer " + config.getStringBlankAsNull("ak"));
		}
		headers.put("Accept", "application/octet-stream");
		
		String taskId = (String) self.doAction("getTaskId", actionContext);
		
		// The task id is appended without encoding; for example taskId "t1" gives
		// "base/video/tasks/t1".
		url = url + "/video/tasks/" + taskId;
		
		Action request = (Action)actionContext.getObject("request");
		Response response = (Response) request.run(actionContext, "url", url, "httpClient", httpClient, "headers", headers);
		
		
		String resJson = response.body().string();
		
		return (Map<String, Object>) JacksonFormator.parse(resJson, Map.class);
	}
}
