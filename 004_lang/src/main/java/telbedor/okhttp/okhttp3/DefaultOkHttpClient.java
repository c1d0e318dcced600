/*
 * Builds OkHttp calls from action-context variables (url, headers, json or input, httpClient) and
 * runs them either synchronously or enqueued. Enqueued results reach the thing in "self" by
 * calling its actions with a copy of "variables" plus that event's own entries. Clients are cached
 * by read timeout in a shared concurrent map, so calls with the same timeout reuse one client. In
 * stream mode the body is read line by line as SSE, and each non-empty data payload is delivered
 * on its own until [DONE], the end of the body, or a cancel. A stream-end action then fires only
 * for successful, uncancelled responses. An IOException while reading goes down the same failure
 * path as a transport error.
 */
package telbedor.okhttp.okhttp3;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;
import telbedor.lang.executor.Executor;

/**
 * 用OkHttp发送JSON的POST请求，事物telbedor.okhttp.okhttp3.DefaultOkHttpClient是客户端的配置（readTimeout，秒）。
 * 
 * 参数：url、headers、json、variables、async和httpClient（客户端配置事物）。异步和流式请求的结果通过self的动作
 * 返回，动作的变量是variables中的变量加上：
 * <ul>
 *   <li>onChatRequestResponse：json（响应的内容）、response（okhttp3.Response）</li>
 *   <li>onChatRequestStreamResponse：每个SSE的data:数据一次，json是数据，不包括[DONE]</li>
 *   <li>onChatRequestStreamEnd：流结束时一次，错误的响应没有</li>
 *   <li>onChatRequestFailure：e（异常）</li>
 * </ul>
 * 被取消的请求不再返回任何结果。
 */
public class DefaultOkHttpClient {
	private static final String TAG = DefaultOkHttpClient.class.getName();
	private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
	/** 按读超时缓存的客户端，共用连接池 */
	private static final Map<Integer, OkHttpClient> clients = new ConcurrentHashMap<Integer, OkHttpClient>();
	
	/**
	 * A missing config thing and a missing readTimeout attribute both give 300 seconds.
	 * computeIfAbsent builds one client per distinct timeout, so timeouts of 60 and 300 give two
	 * clients, and a later call with 60 gets the first one back.
	 */
	static OkHttpClient getClient(Thing httpClient) {
		int readTimeout = httpClient == null ? 300 : httpClient.getInt("readTimeout", 300);
		return clients.computeIfAbsent(readTimeout, timeout -> new OkHttpClient.Builder()
				.readTimeout(timeout, TimeUnit.SECONDS).build());
	}
	
	/**
	 * The call to url with headers and the httpClient; POST of the body, GET when it is null.
	 */
	@SuppressWarnings("unchecked")
	static Call newCall(ActionContext actionContext, RequestBody body) {
		// Headers may be absent. Each value is turned into text with String.valueOf, and
		// builder.header replaces any earlier header of the same name.
		Map<String, Object> headers = (Map<String, Object>) actionContext.getObject("headers");
		Request.Builder builder = new Request.Builder().url((String) actionContext.getObject("url"));
		// Without a body the builder keeps OkHttp's default GET method.
		if(body != null) {
			builder.post(body);
		}
		if(headers != null) {
			for(String name : headers.keySet()) {
				builder.header(name, String.valueOf(headers.get(name)));
			}
		}
		return getClient((Thing) actionContext.getObject("httpClient")).newCall(builder.build());
	}
	
	/**
	 * 同步时返回响应的内容，异步时返回okhttp3.Call，结果通过onChatRequestResponse或onChatRequestFailure返回。
	 */
	public static Object postJson(ActionContext actionContext) throws IOException {
		Call call = newCall(actionContext, RequestBody.create((String) actionContext.getObject("json"), JSON));
		// Anything but Boolean.TRUE, including null or the string "true", runs synchronously. The
		// body string is returned whatever the HTTP status, and the response is closed once it has
		// been read.
		if(!Boolean.TRUE.equals(actionContext.getObject("async"))) {
			try(Response response = call.execute()){
				return response.body().string();
			}
		}
		// The Call is returned so the caller can cancel it; results arrive only through the self
		// thing's actions.
		return enqueue(call, actionContext, false);
	}
	
	/**
	 * 流式（SSE）请求，返回okhttp3.Call。响应不是事件流时（比如错误），整个响应内容作为一个数据返回。
	 */
	public static Call postJsonStream(ActionContext actionContext) {
		return enqueue(newCall(actionContext, RequestBody.create((String) actionContext.getObject("json"), JSON)), actionContext, true);
	}
	
	/**
	 * self and the variables map are looked up now, on the calling thread. The map itself is
	 * copied only when each callback fires, so changes made to it later are seen by later events.
	 */
	private static Call enqueue(Call call, ActionContext actionContext, boolean stream) {
		Thing self = (Thing) actionContext.getObject("self");
		Map<String, Object> variables = getVariables(actionContext);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// A cancelled call's failure is dropped, so a cancelled request reports nothing.
				if(!call.isCanceled()) {
					callback(self, actionContext, "onChatRequestFailure", variables, "e", e);
				}
			}

			@Override
			public void onResponse(Call call, Response response) {
				// Try-with-resources closes the response after every branch, once all callbacks
				// for it have run.
				try(response){
					MediaType contentType = response.body().contentType();
					// Non-stream calls, and stream calls whose content type is missing or whose
					// subtype is not event-stream (such as an application/json error body),
					// deliver the whole body once. In stream mode that body goes to the
					// stream-response action, so the receiver sees it as a single data event.
					if(!stream || contentType == null || !"event-stream".equals(contentType.subtype())) {
						String json = response.body().string();
						callback(self, actionContext, stream ? "onChatRequestStreamResponse" : "onChatRequestResponse", variables, "json", json, "response", response);
					}else {
						BufferedSource source = response.body().source();
						String line;
						// 取消后缓冲中的行也不再返回（No buffered line is delivered after a cancel.）
						while(!call.isCanceled() && (line = source.readUtf8Line()) != null) {
							if(!line.startsWith("data:")) {
								continue;
							}
							// substring(5) drops "data:" and trim removes the usual space, so
							// "data: {"a":1}" gives {"a":1}. Empty payloads are skipped, and the
							// [DONE] marker stops reading without being delivered.
							String data = line.substring(5).trim();
							if("[DONE]".equals(data)) {
								break;
							}
							if(!data.isEmpty()) {
								callback(self, actionContext, "onChatRequestStreamResponse", variables, "json", data, "response", response);
							}
						}
					}
					// 错误的响应由接收者结束请求或重发，没有结束事件（An error body ends or resends the request itself.）
					if(stream && !call.isCanceled() && response.isSuccessful()) {
						// isSuccessful means a 2xx status. A success body in stream mode that was
						// not an event stream also gets this end event, after its single data
						// delivery.
						callback(self, actionContext, "onChatRequestStreamEnd", variables, "response", response);
					}
				}catch(IOException e) {
					// A read error, such as a connection dropped mid-stream, goes through
					// onFailure, which again drops it if the call was cancelled.
					onFailure(call, e);
				}
			}
		});
		// Returned right after enqueueing; the callbacks run later on OkHttp's dispatcher threads.
		return call;
	}
	
	/**
	 * 同步请求，返回okhttp3.Response，由调用者读取响应体。参数url、headers和httpClient；有json时POST JSON，
	 * 有input时POST文本，都没有时GET。
	 */
	public static Response request(ActionContext actionContext) throws IOException {
		// json takes precedence over input when both are set. The caller owns the returned
		// Response and must close it.
		String json = (String) actionContext.getObject("json");
		String input = (String) actionContext.getObject("input");
		RequestBody body = null;
		if(json != null) {
			body = RequestBody.create(json, JSON);
		}else if(input != null) {
			body = RequestBody.create(input, MediaType.get("text/plain; charset=utf-8"));
		}
		return newCall(actionContext, body).execute();
	}
	
	@SuppressWarnings("unchecked")
	private static Map<String, Object> getVariables(ActionContext actionContext){
		// A missing variables map becomes an empty one, so callbacks always have a map to copy.
		Map<String, Object> variables = (Map<String, Object>) actionContext.getObject("variables");
		return variables == null ? new HashMap<String, Object>() : variables;
	}
	
	private static void callback(Thing self, ActionContext actionContext, String action, Map<String, Object> variables, Object ... params) {
		// A fresh copy is made per callback, so entries like json or e from one event never leak
		// into the shared map or into later events. params are name/value pairs; an odd trailing
		// element is ignored because of the i + 1 < length bound.
		Map<String, Object> vars = new HashMap<String, Object>(variables);
		for(int i = 0; i + 1 < params.length; i += 2) {
			vars.put((String) params[i], params[i + 1]);
		}
		// Exceptions from the thing's action are logged with the thing's path and not rethrown.
		// One failing handler therefore does not end the stream loop or reach OkHttp.
		try {
			self.doAction(action, actionContext, vars);
		}catch(Exception e) {
			Executor.warn(TAG, action + " exception, thing=" + self.getMetadata().getPath(), e);
		}
	}
}
