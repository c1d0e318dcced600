/*
 * Sends chat requests to an LLM backend as JSON in sync, async or streaming mode, handing the
 * body, headers, URL, posting and parsing to actions of the configuring Thing. Async and stream
 * replies return through the static on* callbacks, which route them into the fire* methods that
 * run tool calls, record the final assistant message and notify listeners. A context-overflow
 * error compacts the history and resends the same request in its recorded mode, at most three
 * times; cut-off streamed replies are continued up to six times. Per-request progress lives in the
 * request's data map, and a thread-local flag keeps nested summary requests from compacting again.
 */
package telbedor.ai;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;

import org.xmeta.ActionContext;
import org.xmeta.ActionException;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.chat.AbstractChatService;
import telbedor.lang.ai.chat.ChatFuture;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ToolCall;
import telbedor.lang.executor.Executor;
import telbedor.lang.util.JacksonFormator;
import telbedor.lang.util.UtilData;
import telbedor.lang.util.TelbeDorUtils;
import telbedor.lang.util.text.TailRepetitionGuard;

/**
 * The static callbacks below cast the "chatService" entry of their ActionContext to this class, so
 * the variables handed to postJson must carry this instance under that key.
 */
public class JsonChatService extends AbstractChatService{
	static final String TAG = JsonChatService.class.getName();
	

	/**
	 * Holds this service under "chatService", the key the callbacks read back. The async and
	 * stream paths copy it before adding "request", so this shared map never holds a request.
	 */
	Map<String, Object> variables;
	Map<String, Object> headers;
	boolean think;
	
	
	/**
	 * User message appended before resending a stream that TailRepetitionGuard judged to be
	 * looping; it asks the model to write only new text after the last character, or to reply with
	 * a fixed closing phrase.
	 */
	private static final String ANTI_LOOP_HINT = "你上面已经输出了这些内容，并且出现了重复循环。请从最后一个字之后继续，只写全新的内容；禁止复述、改写或引用上文任何句子。如果没有需要补充的，只回复“（回答完毕）”，不要多说。";
	
	// ===== 上下文超长自动处理常量 =====
	/** 请求上下文 key：上下文超长自动处理已重试次数 */
	static final String KEY_CTX_RETRY = "__contextOverflowRetry";
	/** 请求上下文 key：当前请求模式(stream/async/sync)，上下文压缩后用于重发 */
	static final String KEY_CTX_MODE = "__chatRequestMode";
	/** 上下文超长最多自动重试的次数（达到后交给界面处理） */
	static final int CONTEXT_OVERFLOW_MAX_RETRY = 3;
	/** “直接移除超长消息部分”最多循环移除的消息条数，避免极端情况下死循环 */
	static final int COMPACT_DROP_MAX_MESSAGES = 200;
	// ===== 回复被截断后自动续写的常量 =====
	/** 续写最多自动重试的次数（达到后保留已产出内容并结束） */
	static final int CONTINUATION_MAX_RETRY = 6;
	/** 请求上下文 key：本轮正在续写的次数（仅当发生过截断才计数） */
	static final String KEY_CONTINUATION_RETRY = "__continuationRetry";
	/** 请求上下文 key：本轮续写合并的同一条 assistant 消息（多次续写把被截断的回复补成一条） */
	static final String KEY_CONTINUATION_PREFIX = "__continuationPrefixMessage";
	/** 请求上下文 key：最近一次注入的“续写指令 user 消息”（每轮重发前先删掉旧的，避免累积） */
	static final String KEY_CONTINUATION_INSTRUCTION = "__continuationInstructionMessage";
	/** 续写指令 user 消息的前缀，用于判断/清理是否为上一轮注入的续写指令 */
	static final String CONTINUATION_MARK = "**【续写指令】";
	/**
	 * Stored in maxToolCalls when the configured getMaxToolCalls result is zero or negative.
	 */
	static final int DEFAULT_MAX_TOOL_CALLS = -1;
	/** 末条消息超过该 token 数时先分块摘要 */
	static final int LAST_MESSAGE_SUMMARY_THRESHOLD = 60000;
	/** 末条消息超大时：直接简化处理的硬阈值（token） */
	static final int LAST_MESSAGE_DROP_THRESHOLD = 80000;
	/** 摘要分块大小（字符） */
	static final int SUMMARY_CHUNK_CHARS = 25000;
	/** arguments/工具调用文本参与估算或摘要的最大长度（字符） */
	static final int TOOL_CALL_TEXT_LIMIT = 800;
	/** 压缩后 token 数不低于压缩前的该比例时视为压缩无效 */
	static final double COMPACT_MIN_REDUCTION_RATIO = 0.95;
	/** 摘要输出的最大长度（token），给摘要留足空间避免被截断 */
	static final int SUMMARY_MAX_TOKENS = 2000;
	// 当前线程是否正处于"上下文超长自动处理"中，用于避免嵌套的摘要请求再次触发自动处理
	private static final ThreadLocal<Boolean> CTX_RESOLVING = new ThreadLocal<Boolean>();

	/**
	 * Reads configuration through the Thing: getMaxToolCalls must return a non-null Integer,
	 * "think" comes from a boolean attribute, and the tools come from the child Thing Tools@0.
	 */
	public JsonChatService(Thing self, ActionContext actionContext){
		super(self, actionContext);
		variables = new HashMap<String, Object>();
		variables.put("chatService", this);
		int configuredMaxToolCalls = (Integer) self.doAction("getMaxToolCalls", actionContext);
		// Example: a configured 0 or -3 becomes -1; a configured 8 stays 8.
		this.maxToolCalls = configuredMaxToolCalls > 0 ? configuredMaxToolCalls : DEFAULT_MAX_TOOL_CALLS;
		this.think= self.getBoolean("think");
		
		Thing toolsThing = self.getThing("Tools@0");
		setTools(toolsThing);
	}

	public boolean isNeedParseThinkContent() {
		return think;
	}

	/**
	 * Blocking entry point. doSyncRequest may send several times after compactions, and the result
	 * is whatever response the request holds when it returns.
	 */
	public ChatResponse request(ChatRequest request){
		request = doSyncRequest(request);
		return request.getResponse();
	}

	/**
	 * 同步请求的实际发送与响应处理。
	 * 与对外的 request() 分离，以便在上下文超长被自动压缩后直接复用本方法重发。
	 */
	private ChatRequest doSyncRequest(ChatRequest request){
		// An aborted request is only marked finished; nothing is sent and no listener is told.
		if(request.isAborted()){
			request.setFinished(true);
			Executor.info(TAG, "会话已被终止，放弃同步请求");
			return request;
		}
		// 记录本次请求模式，供上下文压缩后重发使用
		request.setData(KEY_CTX_MODE, "sync");
		// Only a successful compaction after an overflow error goes round again. With the counter
		// starting at zero, that allows at most four sends for one call.
		while (true) {
			// 初始化
			request.setFinished(false);
			request.setStop(false);
			request.setResponse(null);
			// Called on every pass, so messages rewritten by compaction go through
			// repairOrphanToolCalls again before formatRequest sees them.
			request.repairOrphanToolCalls();

			// 把消息和Tools转成Json格式的String
			String requestString = (String)thing.doAction("formatRequest", actionContext, "chatService", this, "request", request, "stream", false);
			//同步调用LLM后端
			Map<String, Object> varHeaders = (Map<String, Object>)thing.doAction("getHeaders", actionContext, "chatService", this, "request", request, "stream", false);
			String url = (String)thing.doAction("getUrl", actionContext, "chatService", this, "request", request, "stream", false);
			// With async false, the result is cast to the response body String and handled right
			// here.
			String responseString = (String)thing.doAction("postJson", actionContext, "url", url, "headers", varHeaders, "json", requestString, "variables", variables, "async", false, "httpClient",  getHttpClient());

			// 等待完成或取消
			if(request.isAborted()){
				Executor.info(TAG, "会话已被终止，结束同步请求");
				request.setFinished(true);
				return request;
			}
			request.setStop(false);

			//如果发生错误
			if(UtilData.isTrue(thing.doAction("isResponseError", actionContext, "responseJson", responseString, "request", request))){
				// 上下文超长：自动压缩后同步重试
				ChatResponseError err = parseErrorQuiet(responseString);
				// Overflow handling runs only while fewer than three compactions have been made
				// for this request; any further overflow falls through to the ActionException
				// below.
				if(isContextOverflowError(err) && getCtxRetry(request) < CONTEXT_OVERFLOW_MAX_RETRY){
					if(request.isAborted()){
						Executor.info(TAG, "会话已被终止，放弃上下文超长自动处理(同步)");
						// An abort noticed on the error path still reaches the caller as an
						// exception carrying the backend error.
						throw new ActionException(responseString);
					}
					int retry = getCtxRetry(request);
					// The counter is raised before compacting, so compactContextByMeasuredAnchor
					// already sees the new value. On the third attempt (retry 2) it reads 3 and
					// may fall back to dropping the tail.
					request.setData(KEY_CTX_RETRY, retry + 1);
					int tokensBefore = estimateTokensOfMessages(request.getMessages());
					// Shrinking rewrites long messages in place before the strategies run, so the
					// summaries and size checks below work on the shortened text.
					boolean shrunk = shrinkOversizedMessages(request);
					// The strategies short-circuit: the first one that returns true is the only
					// one applied. Order matters: anchor first, then user boundary, then dropping
					// the tail.
					// As in resolveContextOverflow, the flag keeps an overflow of the summary requests
					// sent while compacting from compacting those requests in turn.
					boolean syncCompacted;
					CTX_RESOLVING.set(true);
					try {
						syncCompacted = compactContextByMeasuredAnchor(request) || compactContextByUserBoundary(request, keepUserRoundsForRetry(retry)) || compactContextByDroppingLast(request);
					} finally {
						CTX_RESOLVING.set(null);
					}
					// Shrinking alone still counts as progress when no strategy applied, so the
					// request is resent with just the truncated messages.
					if(!syncCompacted && shrunk) {
						syncCompacted = true;
					}
					if(syncCompacted){
						int inputAfter = estimateTokensOfMessages(request.getMessages());
						// Integer percentage. Example: 12000 tokens before and 7800 after gives
						// 100 - 780000/12000 = 100 - 65 = 35%.
						int reduced = tokensBefore > 0 ? (100 - inputAfter * 100 / tokensBefore) : 0;
						Executor.info(TAG, "上下文超长自动压缩(同步)：第" + (retry + 1) + "次，估算token " + tokensBefore + " -> " + inputAfter + "（减少 " + reduced + "%）");
						// 压缩无效（token没有实质减少）则放弃自动处理，避免无效重试
						if(tokensBefore > 0 && inputAfter >= tokensBefore * COMPACT_MIN_REDUCTION_RATIO){
							Executor.warn(TAG, "上下文压缩无效(同步)（第" + (retry + 1) + "次）：估算token " + tokensBefore + " -> " + inputAfter + "，减少不足 5%，放弃自动处理");
							throw new ActionException(responseString);
						}
						// Compaction can leave an assistant or tool message last; a trailing "继续"
						// user message makes the resent request end with a user turn.
						appendContinueIfLastIsNotUser(request);
						continue;
					}
				}
				throw new ActionException(responseString);
			}

			ChatResponse response = (ChatResponse) thing.doAction("parseResponse", actionContext, "responseJson", responseString, "request", request);
			if(response == null || response.getChoices() == null || response.getChoices().isEmpty())
				throw new ActionException("No response, thing=" + thing.getMetadata().getPath());
			// The parsed reply is added to the request before tools run. An empty choices list has
			// already been turned into an ActionException that names the Thing path.
			request.addResponse(response);
			//执行工具调用，同步方式只执行一次
			try {
				// The sync path makes a single tool-call pass and returns whatever it yields; the
				// follow-up after the tools is sent synchronously too.
				ChatResponse resp = executeToolCalls(request, response, false, false);
				// In this class a null result from executeToolCalls is read as "no tool round
				// followed". Only then is the reply recorded as the final assistant message.
				if(resp == null) {
					appendFinalAssistantMessage(request, response);
					return request;
				}else {
					return request;
				}
			} catch (Exception e) {
				throw new ActionException("execute tool call exception", e);
			}
		}
	}

	/**
	 * Posts the request and returns without waiting. Any exception while building or posting goes
	 * to fireFailure instead of the caller.
	 */
	public void requestAsync(ChatRequest request) {
		try {
			if(request.isAborted()){
				request.setFinished(true);
				Executor.info(TAG, "会话已被终止，放弃异步请求");
				return;
			}
			// 记录本次请求模式，供上下文压缩后重发使用
			request.setData(KEY_CTX_MODE, "async");
			// 初始化
			request.setFinished(false);
			request.setStop(false);
			request.setResponse(null);
			request.repairOrphanToolCalls();
			
			// 把消息和Tools转成Json格式的String
			String requestString = (String)thing.doAction("formatRequest", actionContext, "chatService", this, "request", request, "stream", false);
			Map<String, Object> varHeaders = (Map<String, Object>)thing.doAction("getHeaders", actionContext, "chatService", this, "request", request, "stream", false);
			String url = (String)thing.doAction("getUrl", actionContext, "chatService", this, "request", request, "stream", false);
			// Per-call copy, so the shared variables map is never given this request; the reply
			// handling finds the request under "request".
			Map<String, Object> vars = new HashMap<String, Object>(variables);
			vars.put("request", request);

			request.setStop(false);
			//以异步方式调用LLM后端
			thing.doAction("postJson", actionContext, "url", url, "httpClient",  getHttpClient(), "headers", varHeaders, "json", requestString, "variables", vars, "async", true);
		} catch(Exception e) {
			fireFailure(request, e);
		}
	}

	/**
	 * Returns a JSONChatFuture around the OkHttp Call, or null when the request was aborted or
	 * building or posting failed. A failure has already been reported through fireFailure by then.
	 */
	public ChatFuture requestStream(ChatRequest request){
		try {
			if(request.isAborted()){
				request.setFinished(true);
				Executor.info(TAG, "会话已被终止，放弃流式请求");
				return null;
			}
			// 记录本次请求模式，供上下文压缩后重发使用
			request.setData(KEY_CTX_MODE, "stream");
			// 初始化
			request.setFinished(false);
			request.setStop(false);
			request.setResponse(null);
			request.repairOrphanToolCalls();

			//以流方式调用LLM后端
			String requestString = (String) thing.doAction("formatRequest", actionContext, "chatService", this, "request", request, "stream", true);

			Map<String, Object> varHeaders = (Map<String, Object>)thing.doAction("getHeaders", actionContext, "chatService", this, "request", request, "stream", false);
			String url = (String)thing.doAction("getUrl", actionContext, "chatService", this, "request", request, "stream", false);
			Map<String, Object> vars = new HashMap<String, Object>(variables);
			vars.put("request", request);

			// postJsonStream hands back the running Call, which is kept so stop() can cancel it.
			Call okHttpCall = (Call) thing.doAction("postJsonStream", actionContext, "url", url, "httpClient",  getHttpClient(), "headers", varHeaders, "json", requestString, "variables", vars, "async", true);
			request.setStop(false);
			JSONChatFuture result = new JSONChatFuture(request, okHttpCall);
			// Stored on the request so the loop guard and the continuation logic can later stop
			// this future or rewire it.
			request.setChatFuture(result);
			return result;
		} catch(Exception e) {
			fireFailure(request, e);
			return null;
		}
	}

	/**
	 * Uses the Thing's getOkHttpClient action when it yields a client; otherwise it uses the Thing
	 * that TelbeDorUtils.getThingIfNotExistsCopy returns for the _local config path.
	 */
	Thing getHttpClient(){
		Thing httpClient = (Thing) this.thing.doAction("getOkHttpClient", this.actionContext);
		if(httpClient == null) {
			httpClient = TelbeDorUtils.getThingIfNotExistsCopy("_local.telbedor.config.OkHttpClient", "_local", "telbedor.okhttp.okhttp3.DefaultOkHttpClient");
		}
		return httpClient;
	}
	
	/**
	 * Ends a request on failure. It strips any injected continuation instruction so the message
	 * list is clean for the next turn, then sends onException unless running as a pure request. A
	 * listener that throws is logged and the rest are still called.
	 */
	protected void fireFailure(ChatRequest request, Exception e) {
		request.setFinished(true);
		// 失败也要清理残留的续写指令
		removeContinuationInstruction(request);
		// 纯请求不通知监听器
		if(AbstractChatService.isPureRequest()){
			return;
		}
		for(ChatListener listener : listenerList){
			try{
				listener.onException(this, request, e);
			}catch(Exception ee){
				Executor.info(TAG, "onException: invoke chat listener exception, chatService=" + getName() + ", listener=" + listener.getName(), ee);
			}
		}
	}

	/**
	 * An overflow error goes first to resolveContextOverflow. When that compacts and resends, the
	 * error is swallowed and the request stays unfinished for the resend; otherwise the request
	 * ends and listeners get onError.
	 */
	protected void fireError(ChatRequest request, ChatResponseError error){
		if(request != null && isContextOverflowError(error) && resolveContextOverflow(request)) {
			return;
		}
		request.setFinished(true);
		// 失败也要清理残留的续写指令
		removeContinuationInstruction(request);
		// 纯请求不通知监听器
		if(AbstractChatService.isPureRequest()){
			return;
		}
		for(ChatListener listener : listenerList){
			try{
				listener.onError(this, request, error);
			}catch(Exception ee){
				Executor.info(TAG, "onError: invoke chat listener exception, chatService=" + getName() + ", listener=" + listener.getName(), ee);
			}
		}
	}

	/**
	 * Non-streaming reply path. When no tool round follows, it finishes the request, records the
	 * final message and sends onResult. When tools ran, this method neither finishes the request
	 * nor notifies anyone.
	 */
	protected void fireResult(ChatRequest request, ChatResponse response){
		// 纯请求不走工具调用，直接结束
		if(AbstractChatService.isPureRequest()){
			request.setFinished(true);
			removeContinuationInstruction(request);
			return;
		}
		try {
			//执行工具调用
			ChatResponse resp = executeToolCalls(request, response, false, true);
			if(resp == null) {
				request.setFinished(true);
				appendFinalAssistantMessage(request, response);
				//触发回调
				for(ChatListener listener : listenerList){
					try{
						listener.onResult(this, request, response);
					}catch(Exception ee){
						Executor.info(TAG, "onResult: invoke chat listener exception, chatService=" + getName() + ", listener=" + listener.getName(), ee);
					}
				}
			}
		} catch (Exception e) {
			fireFailure(request, e);
		}
	}

	/**
	 * Forwards each streamed chunk to listeners as it arrives; finishing, tool calls and
	 * continuation wait for fireStreamFinished.
	 */
	protected void fireStreamResult(ChatRequest request, ChatResponse response){
		// 纯请求不向监听器推送流式增量
		if(AbstractChatService.isPureRequest()){
			removeContinuationInstruction(request);
			return;
		}
		//触发回调
		for(ChatListener listener : listenerList){
			try{
				listener.onStreamResult(this, request, response, false);
			}catch(Exception ee){
				Executor.info(TAG, "onStreamResult: invoke chat listener exception, chatService=" + getName() + ", listener=" + listener.getName(), ee);
			}
		}
	}

	/**
	 * Runs at stream end, and from the loop guard after too many repeats. The isFinished check
	 * makes a second call for the same round do nothing.
	 */
	protected void fireStreamFinished(ChatRequest request){
		// 已结束则直接忽略，避免二次执行工具调用 / 二次追加 assistant 消息
		if(request.isFinished()) return;
		// 纯请求不走工具调用，直接结束
		if(AbstractChatService.isPureRequest()){
			request.setFinished(true);
			return;
		}
		ChatResponse response = request.getResponse();
		// ===== 回复被截断则自动续写 =====
		if(response != null && response.isCut()) {
			// 请求已被终止：放弃续写重发
			if(request.isAborted()){
				request.setFinished(true);
				Executor.info(TAG, "会话已被终止，放弃续写重发");
				return;
			}
			int contRetry = getContinuationRetry(request);
			// Example: the sixth continuation sets the counter to 6. A seventh cut sees 6 >= 6 and
			// ends normally with the text gathered so far.
			if(contRetry >= CONTINUATION_MAX_RETRY) {
				// 达到续写上限：停止续写，走正常结束流程（保留已产出内容）
				Executor.warn(TAG, "续写已达上限（" + CONTINUATION_MAX_RETRY + " 次），停止续写并保留已产出内容");
				finishStreamWithResponse(request, response);
				return;
			}
			setContinuationRetry(request, contRetry + 1);

			// 1) 把本轮被截断的内容合并到同一条续写 assistant 消息（首次插入，后续累加）
			String assistantContent = response.getContent()==null?"":response.getContent();
			// The first cut adds a new assistant message; later cuts append to that same object,
			// so the model sees one growing reply. Example: "Hello wor" then "ld, how" gives
			// "Hello world, how".
			ChatMessage prefix = getContinuationPrefix(request);
			if(prefix == null) {
				prefix = ChatMessage.newAssistantMessage(assistantContent);
				setContinuationPrefix(request, prefix);
				request.addMessage(prefix);
			}else {
				prefix.setContent((prefix.getContent()==null?"":prefix.getContent()) + assistantContent);
			}

			// 2) 移除上一轮注入的续写指令 user 消息，再重建一条
			removeContinuationInstruction(request);

			// 续写指令（反引号引用本轮内容末尾最后100字符）
			String continuationInstruction = buildContinuationInstruction(assistantContent);
			ChatMessage instruction = ChatMessage.newUserMessage(continuationInstruction);
			setContinuationInstruction(request, instruction);
			request.addMessage(instruction);
			// 清空上一轮响应，避免下一轮 onChatRequestStreamEnd 重复走截断/工具调用分支
			request.setResponse(null);
			// 取出上一轮的 future，重发成功后把新的 call 交给它
			ChatFuture oldFuture = request.getChatFuture();
			// 重新发起流式请求
			ChatFuture newFuture = requestStream(request);
			// requestStream 失败或请求已终止时返回 null，此时结束本轮并清理续写状态
			if(newFuture == null){
				// On an aborted or failed resend, the prefix, instruction and counter are cleared
				// so a later turn starts clean. A failed resend was already reported by
				// fireFailure inside requestStream.
				Executor.warn(TAG, "续写重发失败，结束本轮（避免会话卡在正在处理中）");
				request.setFinished(true);
				removeContinuationInstruction(request);
				clearContinuationState(request);
				return;
			}
			// requestStream has stored the new future on the request. The caller may still hold the
			// old future, so the old future is given the new Call and put back on the request, where
			// a later resend finds it. Its stop() then cancels the request that is actually running,
			// not the one already finished.
			if(oldFuture instanceof JSONChatFuture && newFuture instanceof JSONChatFuture){
				((JSONChatFuture) oldFuture).setCall(((JSONChatFuture) newFuture).getCall());
				request.setChatFuture(oldFuture);
			}
			return;
		}
		// Finished is set before tool calls run, so a repeated end callback during tool execution
		// is ignored by the guard above.
		request.setFinished(true);
		try {
			//执行工具调用
			ChatResponse resp = executeToolCalls(request, response, true, false);
			if(resp == null) {
				appendFinalAssistantMessage(request, response);
				//触发回调
				for(ChatListener listener : listenerList){
					try{
						listener.onStreamRequestFinished(this, request);
					}catch(Exception ee){
						Executor.info(TAG, "onStreamRequestFinished: invoke chat listener exception, chatService=" + getName() + ", listener=" + listener.getName(), ee);
					}
				}
			}
		} catch (Exception e) {
			fireFailure(request, e);
		}
	}

	/**
	 * 把最终的 assistant 消息补进会话消息列表（content、reasoning 或 toolCalls 只要有任一即可）。
	 * 若处于截断续写阶段且无工具调用，则把内容合并到续写 assistant 消息中。
	 * 判重以"本轮最后一条 user 消息之后是否已有同内容的纯文本 assistant"为准，避免重复追加。
	 */
	protected void appendFinalAssistantMessage(ChatRequest request, ChatResponse response){
		// Any exception here is logged and swallowed, so recording the final message never fails
		// the request.
		try{
			if(request == null) return;
			ChatResponse resp = response != null ? response : request.getResponse();
			if(resp == null || resp.getChoices() == null || resp.getChoices().isEmpty()) return;
			// Only the first choice is considered, and only when it is an assistant message.
			ChatMessage last = resp.getChoices().get(0);
			if(last == null || !last.isAssistantMessage()) return;
			String content = last.getContent();
			String reasoning = last.getReasoningContent();
			boolean hasToolCalls = last.getToolCalls() != null && !last.getToolCalls().isEmpty();

			// ===== 截断续写阶段合并：把这一轮补齐的内容追加到同一条续写 assistant 消息里。
			// 若最终 assistant 消息带 tool_calls，则放弃合并、清理指令与状态并继续常规追加 =====
			ChatMessage contPrefix = getContinuationPrefix(request);
			// During a continuation the final round's text is appended to the prefix message and
			// the reply object itself is not added. A reply with tool calls skips that merge and
			// is appended below, so its tool calls stay in the history.
			if(contPrefix != null){
				if(!hasToolCalls){
					if(content != null && !content.isEmpty()){
						contPrefix.setContent((contPrefix.getContent()==null?"":contPrefix.getContent()) + content);
					}
					removeContinuationInstruction(request);
					clearContinuationState(request);
					Executor.debug(TAG, "截断续写已合并为一条 assistant 消息（长度=" + (contPrefix.getContent()==null?0:contPrefix.getContent().length()) + "）");
					return;
				}
				// 要调工具：清理指令与状态，最终 assistant 消息照常追加
				removeContinuationInstruction(request);
				clearContinuationState(request);
			}

			// Nothing to record: no text, no reasoning and no tool calls.
			if((content == null || content.isEmpty()) && (reasoning == null || reasoning.isEmpty()) && !hasToolCalls) return;
			List<ChatMessage> messages = request.getMessages();
			if(messages == null) return;

			boolean exists = false;
			boolean duplicated = false;
			// The backward scan stops at the latest user message. Example: [user, assistant "ok"]
			// with a final "ok" and no tool calls counts as a duplicate; [assistant "ok", user]
			// does not, because the scan meets the user first.
			for(int i = messages.size() - 1; i >= 0; i--) {
				ChatMessage m = messages.get(i);
				// Identity match: this exact message object is already in the list.
				if(m == last) {
					exists = true;
					break;
				}
				if(m.isUserMessage()) break;
				if(m.isAssistantMessage() && content != null && content.equals(m.getContent())
						&& (m.getToolCalls() == null || m.getToolCalls().isEmpty())) {
					// 已存在同内容的纯文本 assistant，视为重复
					exists = true;
					duplicated = true;
					break;
				}
			}
			if(exists) {
				if(duplicated) {
					Executor.info(TAG, "最终assistant消息未追加：本轮末尾已有同内容回复（长度=" + (content == null ? 0 : content.length()) + "）");
				}
				return;
			}
			messages.add(last);
			if(content != null && !content.isEmpty()){
				Executor.debug(TAG, "已把最终的assistant消息补入会话消息（长度=" + content.length() + "）");
			}else{
				// 末条 assistant 只有 reasoning_content / toolCalls、无正文，也要补进会话
				Executor.info(TAG, "已把空的最终assistant消息（仅 reasoning 或 toolCalls）补入会话消息");
			}
		}catch(Throwable e){
			Executor.warn(TAG, "把最终assistant消息补入会话失败", e);
		}
	}

	// ===== 续写（截断）相关 =====

	private static int getContinuationRetry(ChatRequest request){
		// Accepts any Number; missing or non-numeric data counts as zero continuations.
		Object v = request.getData(KEY_CONTINUATION_RETRY);
		if(v instanceof Number) return ((Number) v).intValue();
		return 0;
	}

	private static void setContinuationRetry(ChatRequest request, int value){
		request.setData(KEY_CONTINUATION_RETRY, value);
	}

	private static ChatMessage getContinuationPrefix(ChatRequest request){
		Object v = request.getData(KEY_CONTINUATION_PREFIX);
		return v instanceof ChatMessage ? (ChatMessage) v : null;
	}

	private static void setContinuationPrefix(ChatRequest request, ChatMessage message){
		request.setData(KEY_CONTINUATION_PREFIX, message);
	}

	private static void setContinuationInstruction(ChatRequest request, ChatMessage message){
		request.setData(KEY_CONTINUATION_INSTRUCTION, message);
	}

	/**
	 * 移除上一轮注入的续写指令 user 消息，避免每次续写都累积一条。
	 */
	private static void removeContinuationInstruction(ChatRequest request){
		// Removes the tracked instance and also every user message starting with
		// CONTINUATION_MARK, including ones no longer tracked. It edits the list returned by
		// getMessages in place.
		Object v = request.getData(KEY_CONTINUATION_INSTRUCTION);
		List<ChatMessage> messages = request.getMessages();
		if(messages != null){
			if(v instanceof ChatMessage){
				messages.remove((ChatMessage) v);
			}
			Iterator<ChatMessage> it = messages.iterator();
			while(it.hasNext()){
				ChatMessage m = it.next();
				if(m != null && m.isUserMessage() && m.getContent() != null && m.getContent().startsWith(CONTINUATION_MARK)){
					it.remove();
				}
			}
		}
		request.setData(KEY_CONTINUATION_INSTRUCTION, null);
	}

	/**
	 * Resets continuation bookkeeping only; the merged prefix message itself stays in the history.
	 */
	private static void clearContinuationState(ChatRequest request){
		request.setData(KEY_CONTINUATION_PREFIX, null);
		request.setData(KEY_CONTINUATION_INSTRUCTION, null);
		request.setData(KEY_CONTINUATION_RETRY, null);
	}

	/**
	 * 使用指定响应完成本轮流式请求的收尾工作（追加最终消息/触发回调），
	 * 供 fireStreamFinished 在"续写已达上限"时采用。
	 */
	private void finishStreamWithResponse(ChatRequest request, ChatResponse response){
		// Same ending as the normal branch of fireStreamFinished, but without executeToolCalls:
		// the reply cut at the limit is recorded and announced as it is.
		request.setFinished(true);
		try {
			appendFinalAssistantMessage(request, response);
			for(ChatListener listener : listenerList){
				try{
					listener.onStreamRequestFinished(this, request);
				}catch(Exception ee){
					Executor.info(TAG, "onStreamRequestFinished: invoke chat listener exception, chatService=" + getName() + ", listener=" + listener.getName(), ee);
				}
			}
		} catch (Exception e) {
			fireFailure(request, e);
		}
	}

	/**
	 * 构造续写指令：用反引号包裹上一段末尾最后 100 个字符作为引用，
	 * 便于模型准确定位续写起点。
	 */
	private String buildContinuationInstruction(String previousContent){
		// Example: from a 250-character text, characters 150–249 are quoted; a 40-character text
		// is quoted whole, and an empty one gives an empty quote. Callers pass non-null text.
		int tailLen = Math.min(previousContent.length(), 100);
		String tail = previousContent.substring(previousContent.length() - tailLen);
		// 防止末尾包含反引号破坏包裹边界
		tail = tail.replace("`", "｀");
		// The tail goes in as a format argument, so a % in the model's text is inserted literally
		// rather than read as a format code.
		return String.format(
				CONTINUATION_MARK + "请严格从上一段输出末尾继续，不要重复任何已输出的内容。**\n" +
				"上一段末尾的上下文为：\n" +
				"```%s```\n" +
				"要求：\n" +
				"- 直接输出后续内容，不加任何前缀、说明或连接词。\n" +
				"- 若上一段是JSON、XML等结构化数据（含转义如\\n、\\\"、\\t等），续写时保持完全相同的转义规则。\n" +
				"- 若上一段是纯文本（无转义），续写部分不得引入转义。\n" +
				"- 仅当内容完全结束时才停止，否则持续输出直至自然结尾。",
				tail);
	}

	/**
	 * Callback for transport failures: reads chatService, e and request from the context, sets the
	 * stop flag and ends the request through fireFailure.
	 */
	public static void onChatRequestFailure(ActionContext actionContext){
		JsonChatService chatService = (JsonChatService) actionContext.getObject("chatService");
		Exception e = (Exception) actionContext.getObject("e");
		ChatRequest request = (ChatRequest) actionContext.getObject("request");

		request.setStop(true);
		chatService.fireFailure(request, e);
	}

	/**
	 * Callback for a complete non-streaming reply. An error body goes to fireError, which may
	 * compact and resend; a normal body is added to the request and goes to fireResult. Any
	 * exception ends in fireFailure.
	 */
	public static void onChatRequestResponse(ActionContext actionContext){
		JsonChatService chatService = (JsonChatService) actionContext.getObject("chatService");
		ChatRequest request = (ChatRequest) actionContext.getObject("request");
		String responseJson = (String)actionContext.getObject("json");
		Thing thing = chatService.thing;

		try{
			//如果发生错误
			if(UtilData.isTrue(thing.doAction("isResponseError", actionContext, "responseJson", responseJson))){
				ChatResponseError error = (ChatResponseError) thing.doAction("parseResponseError", actionContext, "responseJson", responseJson);
				// Records which service produced the error, for the listeners.
				error.setChatService(chatService);
				chatService.fireError(request, error);
			}else{
				ChatResponse response = (ChatResponse) thing.doAction("parseResponse", actionContext, "responseJson", responseJson);
				request.addResponse(response);
				chatService.fireResult(request, response);
			}
		}catch(Exception e){
			chatService.fireFailure(request, e);
		}
	}

	/**
	 * Loop-guard state shared by every stream of this service instance, not kept per request.
	 * repeatCount counts resends caused by detected loops; lastRepeatTime marks the last loop or
	 * reset.
	 */
	private long lastRepeatTime = 0l;
	private int repeatCount = 0;

	/**
	 * Per-chunk stream callback. Each chunk is added to the accumulated response, and the whole
	 * accumulated text is checked for a repeating tail before listeners see the chunk.
	 */
	public static void onChatRequestStreamResponse(ActionContext actionContext){
		JsonChatService chatService = (JsonChatService) actionContext.getObject("chatService");
		ChatRequest request = (ChatRequest) actionContext.getObject("request");
		String responseJson = (String)actionContext.getObject("json");
		Thing thing = chatService.thing;

		Executor.debug(TAG, responseJson);
		try{
			//如果发生错误
			if(UtilData.isTrue(thing.doAction("isResponseError", actionContext, "responseJson", responseJson))){
				ChatResponseError error = (ChatResponseError) thing.doAction("parseResponseError", actionContext, "responseJson", responseJson);
				chatService.fireError(request, error);
			}else{
				ChatResponse response = (ChatResponse) thing.doAction("parseStreamResponse", actionContext, "responseJson", responseJson);
				request.addResponse(response);

				// ===== DSML 兜底 =====
				// 正文里出现 DSML 标记的工具调用时：
				//  1) 把解析出的工具调用注入到流式消息里
				//  2) 把累积正文里的 DSML 标记清掉
				// 仅在检测到 DSML 标记时才进入。
				try {
					// acc is the accumulated response: the check uses its full text, while
					// extracted tool calls are attached to the current chunk's first message.
					ChatResponse acc = request.getResponse();
					if(acc != null && DsmlSupport.maybeHasDsml(acc.getContent())) {
						int n = 0;
						List choicesNow = response.getChoices();
						if(choicesNow != null && !choicesNow.isEmpty() && choicesNow.get(0) instanceof ChatMessage) {
							ChatMessage msg = (ChatMessage)choicesNow.get(0);
							n = DsmlSupport.applyToMessage(msg, request, response, chatService);
							// 解析出工具调用后，用清理后的正文替换累积消息
							if(n > 0) {
								// When calls were extracted, the accumulated choices are replaced
								// by a single assistant message holding the cleaned text.
								String cleaned = DsmlSupport.clean(acc.getContent());
								acc.getChoices().clear();
								acc.addMessage(new ChatMessage("assistant", cleaned, null));
							}
						}
						if(n > 0) {
							Executor.info(TAG, "DSML 兜底：从正文里解析出 " + n + " 个工具调用");
						}
					}
				} catch(Exception e) {
					// Failures in this step are only logged; the chunk still goes through the loop
					// check and on to listeners.
					Executor.warn(TAG, "DSML 兜底解析失败", e);
				}

				String fullContent = request.getResponse().getContent();
				// A new guard per chunk, so the result depends only on the text passed in.
				TailRepetitionGuard tailRepetitionGuard = new TailRepetitionGuard();
				TailRepetitionGuard.Result r = tailRepetitionGuard.detect(fullContent);
				// Once the stop flag is set, further chunks skip this branch and go straight to
				// listeners, so one detected loop leads to one stop and resend.
				if(r.loop && !request.getStop()) {
					if(request.getChatFuture() != null){
						// For a JSONChatFuture this sets the stop flag and cancels the current
						// Call.
						request.getChatFuture().stop();
					}

					chatService.lastRepeatTime = System.currentTimeMillis();
					chatService.repeatCount++;

					// Example: the sixth detected loop inside the reset window makes repeatCount
					// 6, and the round ends through fireStreamFinished instead of being resent.
					if(chatService.repeatCount > 5){
						chatService.fireStreamFinished(request);
					}else {
						// The hint stays in the history as a user message. requestStream clears
						// the accumulated response before the resend.
						request.addMessage(ChatMessage.newUserMessage(ANTI_LOOP_HINT));

						//重新发送，期望是重头开始新的
						ChatFuture oldFuture = request.getChatFuture();
						ChatFuture newFuture = chatService.requestStream(request);
						// As after a continuation, the future the caller holds gets the new Call and
						// stays on the request.
						if(oldFuture instanceof JSONChatFuture && newFuture instanceof JSONChatFuture){
							((JSONChatFuture) oldFuture).setCall(((JSONChatFuture) newFuture).getCall());
							request.setChatFuture(oldFuture);
						}
					}
				}else {
					// A clean chunk more than 5000 ms after the last loop or reset zeroes the
					// counter; clean chunks inside that window leave it alone.
					if((System.currentTimeMillis() - chatService.lastRepeatTime) > 5000){
						chatService.lastRepeatTime = System.currentTimeMillis();
						chatService.repeatCount = 0;
					}
					chatService.fireStreamResult(request, response);
				}
			}
		}catch(Exception e){
			chatService.fireFailure(request, e);
		}
	}

	/**
	 * Stream-end callback; all end-of-round logic lives in fireStreamFinished.
	 */
	public static void onChatRequestStreamEnd(ActionContext actionContext){
		JsonChatService chatService = (JsonChatService) actionContext.getObject("chatService");
		ChatRequest request = (ChatRequest) actionContext.getObject("request");
		chatService.fireStreamFinished(request);
	}
	
	
	/**
	 * 判断响应错误是否属于"上下文/Token 超长"类错误。通过关键字做宽松匹配（含中文）。
	 * 配置 autoResolveContextOverflow=false 或当前线程正在自动处理中时返回 false。
	 */
	protected boolean isContextOverflowError(ChatResponseError error) {
		// An autoResolveContextOverflow attribute whose text is "false" (in any case) turns
		// detection off, so such errors go straight to listeners or the caller.
		Object ov = thing.get("autoResolveContextOverflow");
		if(ov != null && "false".equalsIgnoreCase(String.valueOf(ov))) {
			return false;
		}
		// Inside resolveContextOverflow or the sync compaction, errors are never classified as
		// overflow. This stops nested summary requests from recursing.
		if(CTX_RESOLVING.get() != null) return false;
		if(error == null) return false;
		String msg = error.getMessage();
		if(msg == null) return false;
		// Lowercasing first makes the Latin keys case-insensitive: "Prompt Too Long" matches
		// "prompt too long".
		msg = msg.toLowerCase();
		String[] keys = {
			"context length", "context_length", "context_length_exceeded", "context overflow",
			"too many tokens", "maximum context", "max context", "context window",
			"token limit", "input token", "tokens exceed", "prompt too long", "request too large",
			"too long", "length limit", "maximum length",
			"上下文超长", "上下文溢出", "上下文超出", "上下文已超出", "超出上下文",
			"超过上下文", "超出模型限制", "上下文长度", "长度超出", "超出长度",
			"长度超过", "超出最大", "最大上下文", "token数超", "超长"
		};
		// A key found anywhere in the message as a substring counts, and the first match returns
		// true.
		for(String k : keys){
			if(msg.contains(k)) return true;
		}
		return false;
	}

	/** 解析错误但不抛出异常；解析不出则返回 null */
	private ChatResponseError parseErrorQuiet(String responseJson) {
		// Parses through the Thing's parseResponseError. A result that is not a ChatResponseError,
		// or any exception, yields null, which isContextOverflowError reads as not an overflow.
		try {
			Object o = thing.doAction("parseResponseError", actionContext, "responseJson", responseJson);
			return (o instanceof ChatResponseError) ? (ChatResponseError)o : null;
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Only an Integer counts; the int passed to setData is autoboxed to Integer. Missing data
	 * means no retries yet.
	 */
	private int getCtxRetry(ChatRequest request) {
		Object v = request.getData(KEY_CTX_RETRY);
		return (v instanceof Integer) ? (Integer)v : 0;
	}

	/**
	 * 上下文超长自动处理入口（供流式/异步路径使用，同步路径由 doSyncRequest 内联处理）。
	 * 按重试次数分梯度压缩上下文后重发同一个 request；达到上限返回 false 交由界面处理。
	 * 仅当上下文已被有效压缩才重发。
	 */
	protected boolean resolveContextOverflow(ChatRequest request) {
		// Returns true only after compaction worked and the resend was started, which tells
		// fireError to stay silent. It refuses when a resolution is already running on this
		// thread, when the request is aborted, or after three attempts.
		if(request == null) return false;
		if(CTX_RESOLVING.get() != null) return false;
		if(request.isAborted()){
			Executor.info(TAG, "会话已被终止，放弃上下文超长自动处理");
			return false;
		}
		int retry = getCtxRetry(request);
		if(retry >= CONTEXT_OVERFLOW_MAX_RETRY) return false;
		keepRecentForRetry(retry);
		boolean compacted = false;
		// Set before the strategies run, so the summary requests they send through request() on
		// this thread cannot start another resolution.
		CTX_RESOLVING.set(true);
		try {
			request.setData(KEY_CTX_RETRY, retry + 1);
			int tokensBefore = estimateTokensOfMessages(request.getMessages());
			boolean shrunk = shrinkOversizedMessages(request);
			// The first strategy that returns true ends the chain. The anchor strategy goes first,
			// then the user-round boundary with 2, 1 or 0 kept rounds for retry 0, 1 or 2+, and
			// dropping the tail last.
			compacted = compactContextByMeasuredAnchor(request) || compactContextByUserBoundary(request, keepUserRoundsForRetry(retry)) || compactContextByDroppingLast(request);
			if(!compacted && shrunk) compacted = true;
			if(compacted) {
				int inputAfter = estimateTokensOfMessages(request.getMessages());
				int reduced = tokensBefore > 0 ? (100 - inputAfter * 100 / tokensBefore) : 0;
				Executor.info(TAG, "上下文超长自动压缩：第" + (retry + 1) + "次，估算token " + tokensBefore + " -> " + inputAfter + "（减少 " + reduced + "%）");
				// 压缩无效（token没有实质减少）则放弃自动处理，把错误交给界面
				if(tokensBefore > 0 && inputAfter >= tokensBefore * COMPACT_MIN_REDUCTION_RATIO) {
					Executor.warn(TAG, "上下文压缩无效（第" + (retry + 1) + "次）：估算token " + tokensBefore + " -> " + inputAfter + "，减少不足 5%，放弃自动处理，把错误交给界面");
					return false;
				}
			}
		} catch(Exception e) {
			// Any exception gives up, and fireError then notifies listeners.
			Executor.info(TAG, "自动处理上下文超长出错，放弃自动处理", e);
			return false;
		} finally {
			CTX_RESOLVING.set(null);
		}
		if(!compacted) return false;
		// The resend happens after the flag is cleared, so an overflow on it can be handled again
		// as the next retry.
		resendAfterCompact(request);
		return true;
	}

	/** 分梯度：按重试次数决定保留最近的消息条数 */
	private int keepRecentForRetry(int retry) {
		// Example: retry 0 gives 6, retry 1 gives 2, retry 2 and above give 0.
		switch(retry) {
			case 0: return 6;
			case 1: return 2;
			default: return 0;
		}
	}

	/** 梯度：按重试次数决定保留最近的"用户消息轮数" */
	private int keepUserRoundsForRetry(int retry) {
		// Example: the first attempt keeps the last two user rounds, the second keeps the last
		// one, and later attempts summarize everything.
		switch(retry) {
			case 0: return 2;   // 最近2轮用户消息
			case 1: return 1;   // 最后1轮用户消息
			default: return 0;  // 全部压成摘要
		}
	}

	/** 估算整个请求的 token 数：全部消息加上 maxTokens */
	private int estimateRequestTokens(ChatRequest request) {
		// Full message estimates plus maxTokens when it is positive. Example: messages of 3000 and
		// 500 with maxTokens 1000 give 4500.
		if(request == null) return 0;
		int total = 0;
		List<ChatMessage> messages = request.getMessages();
		if(messages != null) {
			for(ChatMessage m : messages) total += ChatRequest.estimateMessageTokensFull(m);
		}
		Integer maxTokens = request.getMaxTokens();
		if(maxTokens != null && maxTokens.intValue() > 0) {
			total += maxTokens.intValue();
		}
		return total;
	}

	/**
	 * 保留最近 keepRecent 条非系统消息，把更早的消息压成摘要；系统消息全部保留。
	 * @return 是否发生了有效的压缩
	 */
	protected boolean compactContext(ChatRequest request, int keepRecent) {
		// System messages move to the front; all non-system messages before the last keepRecent
		// become one summary user message. Example: 10 non-system messages with keepRecent 6 gives
		// system + summary + the last 6.
		try {
			List<ChatMessage> messages = request.getMessages();
			if(messages == null || messages.isEmpty()) return false;
			List<ChatMessage> systemMessages = new ArrayList<ChatMessage>();
			List<ChatMessage> others = new ArrayList<ChatMessage>();
			for(ChatMessage m : messages) {
				if(m.isSystemMessage()) systemMessages.add(m);
				else others.add(m);
			}
			// Clamped to 0..others.size(); a keepRecent at or above that count leaves nothing to
			// compact, and the method returns false.
			int keep = Math.max(0, Math.min(keepRecent, others.size()));
			int middleEnd = others.size() - keep;
			if(middleEnd <= 0) return false;//没有可压缩的中段

			String summary = summarizeMessages(new ArrayList<ChatMessage>(others.subList(0, middleEnd)));
			if(summary == null || summary.trim().isEmpty()) {
				// 摘要不可用：退化为保留原文的截断，保证至少能减小上下文
				summary = buildFallbackSummary(others.subList(0, middleEnd));
			}
			List<ChatMessage> newMessages = new ArrayList<ChatMessage>(systemMessages);
			newMessages.add(ChatMessage.newUserMessage("【系统】先前对话已压缩为以下摘要，用于延续上下文：\n" + summary));
			for(int i = middleEnd; i < others.size(); i++) newMessages.add(others.get(i));
			request.setMessages(newMessages);
			// Drops the reply to the uncompacted messages before the resend.
			request.setResponse(null);
			return true;
		} catch(Exception e) {
			Executor.info(TAG, "自动压缩上下文失败", e);
			return false;
		}
	}

	/**
	 * 按"用户消息"边界压缩会话：从最近第 keepUserRounds 条用户消息开始的全部消息原样保留，
	 * 更早的对话压成摘要。keepUserRounds 为 0 时把所有非系统消息压成一条摘要，避免留下孤儿 tool 消息。
	 * @return 是否成功压缩
	 */
	protected boolean compactContextByUserBoundary(ChatRequest request, int keepUserRounds) {
		// As in every compaction here, system messages end up together at the front of the new
		// list, even if they were interleaved with other messages.
		try {
			List<ChatMessage> messages = request.getMessages();
			if(messages == null || messages.isEmpty()) return false;
			List<ChatMessage> systemMessages = new ArrayList<ChatMessage>();
			List<ChatMessage> others = new ArrayList<ChatMessage>();
			for(ChatMessage m : messages) {
				if(m.isSystemMessage()) systemMessages.add(m);
				else others.add(m);
			}
			if(others.isEmpty()) return false;
			// A negative round count is treated as 1.
			int k = keepUserRounds < 0 ? 1 : keepUserRounds;
			if(k == 0) {
				// full-compact：把所有非系统消息压成摘要
				String summaryAll = summarizeMessages(new ArrayList<ChatMessage>(others));
				if(summaryAll == null || summaryAll.trim().isEmpty()) {
					summaryAll = buildFallbackSummary(others);
				}
				List<ChatMessage> onlySummary = new ArrayList<ChatMessage>(systemMessages);
				onlySummary.add(ChatMessage.newUserMessage("【系统】先前对话已压缩为以下摘要，用于延续上下文：\n" + summaryAll));
				request.setMessages(onlySummary);
				request.setResponse(null);
				return true;
			}
			// 从后往前找到第 k 条用户消息的位置（该用户消息起全部保留），其余压成摘要
			int keepFrom = -1;
			int found = 0;
			// Example: others [U0,A1,U2,A3,T4,U5,A6] with k=2: U5 is the first user found and U2
			// the second, so keepFrom=2; U0 and A1 are summarized and U2 through A6 are kept.
			for(int i = others.size() - 1; i >= 0; i--) {
				if(others.get(i).isUserMessage()) {
					found++;
					if(found >= k) { keepFrom = i; break; }
				}
			}
			// keepFrom 0 means the kept rounds already start at the first message, and -1 means
			// there are fewer than k user messages; both leave nothing to compact.
			if(keepFrom <= 0) return false; // 没有可压缩的更早历史
			List<ChatMessage> toCompact = new ArrayList<ChatMessage>(others.subList(0, keepFrom));
			String summary = summarizeMessages(toCompact);
			if(summary == null || summary.trim().isEmpty()) {
				summary = buildFallbackSummary(toCompact);
			}
			List<ChatMessage> newMessages = new ArrayList<ChatMessage>(systemMessages);
			newMessages.add(ChatMessage.newUserMessage("【系统】先前对话已压缩为以下摘要，用于延续上下文：\n" + summary));
			for(int i = keepFrom; i < others.size(); i++) newMessages.add(others.get(i));
			request.setMessages(newMessages);
			request.setResponse(null);
			return true;
		} catch(Exception e) {
			Executor.info(TAG, "按用户消息边界压缩上下文失败", e);
			return false;
		}
	}

	@Deprecated
	static final double COMPACT_SECOND_PASS_RATIO = 0.5;
	/** 超长单条消息阈值（字符） */
	static final int SHRINK_MESSAGE_CHARS = 12000;
	/**
	 * Together with SHRINK_TAIL_CHARS this keeps 11000 characters, below the 12000 threshold, so
	 * any message that gets shrunk loses at least 1001 characters.
	 */
	static final int SHRINK_HEAD_CHARS = 9000;
	static final int SHRINK_TAIL_CHARS = 2000;
	/** 按锚点保留的最近一轮消息的最大字符数 */
	static final int COMPACT_KEEP_ROUND_MAX_CHARS = 60000;

	/**
	 * 缩小会话中【单条】超长消息文本：保留开头 SHRINK_HEAD_CHARS + 结尾 SHRINK_TAIL_CHARS，
	 * 中间省略并注明原文文件路径（若已落盘）。
	 * 不移除任何会话消息，不破坏 tool_call 配对。
	 * @return 是否有消息被缩小
	 */
	protected boolean shrinkOversizedMessages(ChatRequest request) {
		// System messages are never shrunk. Other messages are rewritten in place through
		// replaceTextContent and stay in the list, so the message count does not change.
		if(request == null || request.getMessages() == null) return false;
		boolean changed = false;
		for(ChatMessage m : request.getMessages()) {
			if(m == null || m.isSystemMessage()) continue;
			String text = m.getTextContent();
			if(text == null || text.length() <= SHRINK_MESSAGE_CHARS) continue;
			m.replaceTextContent(shrinkText(text));
			changed = true;
		}
		return changed;
	}

	private String shrinkText(String text) {
		// Example: 15000 characters gives omitted = 15000 - 9000 - 2000 = 4000. The result keeps
		// characters 0–8999 and the last 2000, plus a note and the file path when saving worked.
		int omitted = text.length() - SHRINK_HEAD_CHARS - SHRINK_TAIL_CHARS;
		if(omitted <= 0) return text;
		// The full original is saved before cutting, so the omitted middle can be read back from
		// that file.
		String path = saveOverflowMessageToFile(text);
		StringBuilder sb = new StringBuilder(SHRINK_HEAD_CHARS + SHRINK_TAIL_CHARS + 512);
		sb.append(text, 0, SHRINK_HEAD_CHARS);
		sb.append("\n\n……（此处省略 ").append(omitted).append(" 字符）……\n\n");
		sb.append(text.substring(text.length() - SHRINK_TAIL_CHARS));
		sb.append("\n\n【上下文超长处理】上面这条消息原文共 ").append(text.length())
		  .append(" 字符，为了让对话继续已自动收缩（保留首尾）。");
		if(path != null) {
			sb.append("完整原文保存在：").append(path).append("；被省略的部分需要时用文件读取工具分段读取该文件。");
		}
		sb.append("已经完成的工作不要重做。");
		return sb.toString();
	}

	/**
	 * 把 others[from] 加入 target，再从末尾往前按字符预算保留 from 之后的消息；
	 * 保留段开头的 tool 消息会被跳过，避免出现没有对应 tool_calls 的孤儿 tool 消息。
	 */
	private void appendRoundWithBudget(List<ChatMessage> target, List<ChatMessage> others, int from, int maxChars) {
		if(target == null || others == null || from < 0 || from >= others.size()) return;
		// The anchor message is always added, even when it alone exceeds maxChars; its length only
		// shrinks the budget for the messages after it.
		int budget = maxChars - lengthOf(others.get(from));
		int start = from + 1;
		int total = 0;
		// Walks from the end, keeping the newest messages that fit. Example: budget 59000 with
		// lengths 20000 (i=4), 15000 (i=3) and 30000 (i=2) gives running totals 20000, 35000, then
		// 65000 > 59000, so start=3 and indices 3–4 are kept.
		for(int i = others.size() - 1; i > from; i--) {
			total += lengthOf(others.get(i));
			if(total > budget) {
				start = i + 1;
				break;
			}
			start = i;
		}
		while(start < others.size() && others.get(start).isToolMessage()) start++;
		target.add(others.get(from));
		for(int i = start; i < others.size(); i++) target.add(others.get(i));
	}

	private int lengthOf(ChatMessage m) {
		// Uses the combined text from getMessageText, so reasoning and truncated tool arguments
		// count toward the budget.
		String s = getMessageText(m);
		return s == null ? 0 : s.length();
	}

	/**
	 * 定向压缩：找到最后一条 assistant / tool 消息之前的用户消息作为锚点，
	 * 把锚点之前的历史压成摘要，锚点用户消息及其后的消息按字符预算保留。
	 * 若保留段里有工具结果，则追加一条提示用户消息；重试已达上限时退化为 compactContextByDroppingLast。
	 * @return 是否成功压缩
	 */
	protected boolean compactContextByMeasuredAnchor(ChatRequest request) {
		try {
			// Example: others [U0,A1,U2,A3,T4] gives anchorEnd=4 and anchorUser=2. U0 and A1 are
			// summarized, U2 onward is kept within 60000 characters, and because T4 is a tool
			// message a hint is appended.
			List<ChatMessage> messages = request.getMessages();
			if(messages == null || messages.isEmpty()) return false;

			List<ChatMessage> systemMessages = new ArrayList<ChatMessage>();
			List<ChatMessage> others = new ArrayList<ChatMessage>();
			for(ChatMessage m : messages) {
				if(m.isSystemMessage()) systemMessages.add(m);
				else others.add(m);
			}
			if(others.isEmpty()) return false;

			// 锚定最后的会话执行结果（assistant / 工具结果）
			int anchorEnd = -1;
			for(int i = others.size() - 1; i >= 0; i--) {
				ChatMessage m = others.get(i);
				if(!m.isUserMessage()) {
					if(m.isAssistantMessage() || m.isToolMessage()) {
						anchorEnd = i;
						break;
					}
				}
			}
			if(anchorEnd < 0) return false;

			// 这个结果之前的上一条用户消息：作为压缩分界点。
			int anchorUser = -1;
			for(int i = anchorEnd; i >= 0; i--) {
				if(others.get(i).isUserMessage()) {
					anchorUser = i;
					break;
				}
			}
			if(anchorUser < 0) return false;//之前没有用户消息，无法按消息边界压缩
			if(anchorUser == 0) return false;//用户消息已在最前，无可压缩的更早历史

			// 1) 锚点之前的历史：全部压成摘要
			List<ChatMessage> historyToCompact = new ArrayList<ChatMessage>(others.subList(0, anchorUser));

			// 2) 锚点起的消息中是否有工具结果
			boolean toolOverflow = false;
			for(int i = anchorUser; i < others.size(); i++) {
				if(others.get(i).isToolMessage()) { toolOverflow = true; break; }
			}
			// Unlike the other strategies, this summary sends the system messages and history as
			// real messages rather than flattened text; the fallback flattens them.
			String summary = summarizeHistory(systemMessages, historyToCompact);
			if(summary == null || summary.trim().isEmpty()) summary = buildFallbackSummary(historyToCompact);

			// ===== 估算各部分 token 数，用于日志 =====
			int tokensHistory = estimateTokensOfMessages(historyToCompact);
			int tokensKeep = 0;
			for(int i = anchorUser; i < others.size(); i++) {
				tokensKeep += ChatRequest.estimateMessageTokensFull(others.get(i));
			}
			int tokensSystem = estimateTokensOfMessages(systemMessages);
			int measuredMax = tokensSystem + tokensHistory + tokensKeep;
			double tokenRatio = measuredMax > 0 ? (double)tokensHistory / measuredMax : 0;

			// 3) 组装新消息列表：系统消息 + 摘要用户消息 + 锚定用户消息 + 按预算保留的后续消息
			List<ChatMessage> newMessages = new ArrayList<ChatMessage>(systemMessages);
			newMessages.add(ChatMessage.newUserMessage("【系统】先前对话已压缩为以下摘要，用于延续上下文：\n" + summary));
			appendRoundWithBudget(newMessages, others, anchorUser, COMPACT_KEEP_ROUND_MAX_CHARS);

			if(toolOverflow) {
				// 重试已用尽才退化为移除最后一段消息
				if(getCtxRetry(request) >= CONTEXT_OVERFLOW_MAX_RETRY) {
					request.setMessages(newMessages);
					request.setResponse(null);
					if(compactContextByDroppingLast(request)) return true;
				}
				newMessages.add(ChatMessage.newUserMessage(buildToolOverflowHint(others, anchorUser)));
			}

			Executor.info(TAG, "上下文超长压缩(实测锚点)：占比=" + String.format("%.2f", tokenRatio)
				+ "，历史" + historyToCompact.size() + "条压为摘要，保留轮次" + (others.size() - anchorUser) + "条"
				+ "，实测最大上下文≈" + measuredMax);

			request.setMessages(newMessages);
			request.setResponse(null);
			return true;
		} catch(Exception e) {
			Executor.info(TAG, "基于实测锚点压缩上下文失败", e);
			return false;
		}
	}

	/** 工具调用期间上下文超长的提示：告知 LLM 已压缩，直接接着工具结果继续 */
	private String buildToolOverflowHint(List<ChatMessage> others, int anchorUser){
		StringBuilder sb = new StringBuilder();
		sb.append("【上下文超长处理】");
		sb.append("刚才这一轮工具调用期间上下文超出模型限制，系统已自动压缩：");
		sb.append("更早的历史已压成摘要，过长的单条内容已收缩（保留首尾，完整原文路径写在该条消息末尾）。\n");
		sb.append("请**直接接着上面的工具结果继续**：已经完成的工作不要重做；");
		sb.append("需要被省略的细节时，用文件读取工具读取消息末尾给出的路径。");
		return sb.toString();
	}

	/** 把给定消息列表连同系统消息发给 LLM，生成中文摘要（用于把历史压成上下文摘要） */
	private String summarizeHistory(List<ChatMessage> systemMessages, List<ChatMessage> history){
		// Runs as a pure request through the blocking request(). While CTX_RESOLVING is set, an
		// overflow of the summary itself is not compacted. Any exception returns null, and the
		// caller falls back to buildFallbackSummary.
		if(history == null || history.isEmpty()) return null;
		try {
			return (String) AbstractChatService.runAsPureRequest(() -> {
				ChatRequest sumReq = new ChatRequest();
				if(systemMessages != null) for(ChatMessage sm : systemMessages) sumReq.addMessage(sm);
				for(ChatMessage m : history) sumReq.addMessage(m);
				sumReq.addMessage(ChatMessage.newUserMessage("【压缩指令】请把**上面除系统消息外的全部历史内容**压缩为简洁、忠实的中文摘要，保留关键信息、已给出的结论、重要数据和未完成的任务；不要逐字重复原文，控制在1500字以内。只输出摘要本身。"));
				sumReq.setChatService(JsonChatService.this);
				ChatResponse resp = request(sumReq);
				if(resp == null || resp.getChoices() == null || resp.getChoices().isEmpty()) return null;
				return resp.getChoices().get(0).getContent();
			});
		} catch(Exception e) {
			Executor.info(TAG, "生成历史摘要失败", e);
			return null;
		}
	}

	/** 生成全量摘要（所有非系统消息一起总结） */
	private String summarizeAllExceptSystem(List<ChatMessage> systemMessages, List<ChatMessage> allMessages){
		// Same as summarizeHistory but with a different instruction; returns null for an empty
		// list.
		if(allMessages == null || allMessages.isEmpty()) return null;
		try {
			return (String) AbstractChatService.runAsPureRequest(() -> {
				ChatRequest sumReq = new ChatRequest();
				if(systemMessages != null) for(ChatMessage sm : systemMessages) sumReq.addMessage(sm);
				for(ChatMessage m : allMessages) sumReq.addMessage(m);
				sumReq.addMessage(ChatMessage.newUserMessage("【压缩指令】请把**上面系统消息以外的全部内容**压缩为简洁、忠实的中文摘要，保留关键信息、已给出的结论、重要数据和未完成的任务；不要逐字重复原文，控制在1500字以内。只输出摘要本身。"));
				sumReq.setChatService(JsonChatService.this);
				ChatResponse resp = request(sumReq);
				if(resp == null || resp.getChoices() == null || resp.getChoices().isEmpty()) return null;
				return resp.getChoices().get(0).getContent();
			});
		} catch(Exception e) {
			Executor.info(TAG, "生成全量摘要失败", e);
			return null;
		}
	}

	/** 估算一组消息的 token 总数 */
	private int estimateTokensOfMessages(List<ChatMessage> messages) {
		int total = 0;
		if(messages == null) return 0;
		for(ChatMessage m : messages) {
			total += ChatRequest.estimateMessageTokensFull(m);
		}
		return total;
	}

	/**
	 * 生成【摘要】压缩上下文：
	 * 将除最后一条外的全部非系统消息总结成中文摘要，最后一条作为下一条用户消息；
	 * 若最后一条消息本身极长（不少于 LAST_MESSAGE_SUMMARY_THRESHOLD），则先对其分块摘要。
	 * @return 是否发生了有效的压缩
	 */
	protected boolean compactContextBySummary(ChatRequest request) {
		// Example: others [U0,A1,U2] summarizes U0 and A1 and keeps U2. The last message is
		// re-added as a user message whatever its original role, and is left out when its text is
		// blank.
		try {
			List<ChatMessage> messages = request.getMessages();
			if(messages == null || messages.isEmpty()) return false;
			List<ChatMessage> systemMessages = new ArrayList<ChatMessage>();
			List<ChatMessage> others = new ArrayList<ChatMessage>();
			for(ChatMessage m : messages) {
				if(m.isSystemMessage()) systemMessages.add(m);
				else others.add(m);
			}
			if(others.size() <= 1) return false;//无可摘要的中段（至少保留一条）
			ChatMessage last = others.get(others.size() - 1);
			List<ChatMessage> middle = new ArrayList<ChatMessage>(others.subList(0, others.size() - 1));
			String middleSummary = summarizeMessages(middle);
			if(middleSummary == null || middleSummary.trim().isEmpty()) {
				middleSummary = buildFallbackSummary(middle);
			}
			String lastContent = getMessageText(last);
			String processedLast;
			// The threshold is in estimated tokens, not characters: a last message of 60000 or
			// more estimated tokens is summarized in 25000-character chunks.
			if(estimateTokens(lastContent) >= LAST_MESSAGE_SUMMARY_THRESHOLD) {
				// 最后一条消息极长：分块摘要
				processedLast = summarizeLargeLastMessage(lastContent);
			} else {
				processedLast = lastContent;
			}
			List<ChatMessage> newMessages = new ArrayList<ChatMessage>(systemMessages);
			if(middleSummary != null && !middleSummary.trim().isEmpty()) {
				newMessages.add(ChatMessage.newUserMessage("【系统】先前对话已压缩为以下摘要，用于延续上下文：\n" + middleSummary));
			}
			// 最后一条消息作为上下文的下一条（原样或摘要后）
			if(processedLast != null && !processedLast.trim().isEmpty()) {
				newMessages.add(ChatMessage.newUserMessage(processedLast));
			}
			request.setMessages(newMessages);
			request.setResponse(null);
			return true;
		} catch(Exception e) {
			Executor.info(TAG, "生成摘要压缩上下文失败", e);
			return false;
		}
	}

	/**
	 * 【简化处理】压缩上下文（不生成摘要）：
	 * 从最后一条消息开始向前逐条移除非系统消息，直到移除了一条用户消息为止，
	 * 把被移除的消息以 Json 格式存到临时文件，并向会话追加一条用户消息提示读取该文件后继续处理。
	 * 若保存临时文件失败，则只移除这些消息并提示。
	 * @return 是否发生了有效的处理
	 */
	protected boolean compactContextByDroppingLast(ChatRequest request) {
		// Edits the list from getMessages in place. Example: [S, U1, A1, U2, A2, T2] removes T2,
		// A2 and U2 and appends a user message pointing at the saved file; S, U1 and A1 stay.
		try {
			List<ChatMessage> messages = request.getMessages();
			if(messages == null || messages.isEmpty()) return false;
			List<ChatMessage> removedMessages = new ArrayList<ChatMessage>();
			int dropGuard = 0;
			// Stops at a system message, after removing a user message, or after 200 removals,
			// whichever comes first.
			while(!messages.isEmpty() && dropGuard++ < COMPACT_DROP_MAX_MESSAGES) {
				ChatMessage m = messages.get(messages.size() - 1);
				if(m.isSystemMessage()) break;// 不移除系统消息
				messages.remove(messages.size() - 1);
				removedMessages.add(0, m);// 保持原顺序
				if(m.isUserMessage()) break;// 找到起点用户消息，停止移除
			}
			if(removedMessages.isEmpty()) return false;
			// 把被移除的消息存入临时文件（Json格式），写入用户消息告诉 LLM
			String content = JacksonFormator.formatObject(removedMessages, true);
			String path = saveOverflowMessageToFile(content);
			if(path != null) {
				messages.add(ChatMessage.newUserMessage("【上下文超长处理】已把超长消息部分存到文件："
					+ path + "。**先使用agent_compress_context压缩上下文。**\n然后使用文件读取类工具读取该文件后继续处理。"));
			} else {
				// 保存临时文件失败：简单移除这些消息，不存储
				messages.add(ChatMessage.newUserMessage("【上下文超长处理】超长消息部分已被移除（保存失败），*先使用agent_compress_context压缩上下文，然后请继续处理。"));
			}
			request.setResponse(null);
			return true;
		} catch(Exception e) {
			Executor.info(TAG, "简化处理上下文超长失败", e);
			return false;
		}
	}

	// ===== 超长消息临时文件存储 =====
	private static final AtomicInteger FILE_SEQ = new AtomicInteger();
	
	/**
	 * 把超长消息内容保存到临时文件，目录为 World 路径下的 work/chat/yyyy/MM/dd，
	 * 文件名 overflow_{时间戳}_{序号}.txt。
	 * 若保存失败则返回 null（不抛异常）。
	 */
	private String saveOverflowMessageToFile(String content) {
		// Null or empty content is written as placeholder text, so a file is still created.
		if(content == null || content.isEmpty()) content = "（空内容）";
		try{
			// The directory is the World path plus work/chat/year/month/day, created when missing.
			SimpleDateFormat ymd = new SimpleDateFormat("yyyy/MM/dd");
			String dirPath = World.getInstance().getPath() + "/work/chat/" + ymd.format(new Date());
			File dir = new File(dirPath);
			if(!dir.exists() && !dir.mkdirs()) {
				Executor.info(TAG, "创建超上下文临时目录失败：" + dirPath);
				return null;
			}
			// The millisecond time plus a counter shared across the JVM keeps names distinct when
			// several files are saved in the same millisecond.
			String name = "overflow_" + System.currentTimeMillis() + "_" + FILE_SEQ.incrementAndGet() + ".txt";
			File file = new File(dir, name);
			try(FileWriter fw = new FileWriter(file)){
				fw.write(content);
			}catch(IOException ie){
				Executor.info(TAG, "写入超上下文临时文件失败", ie);
				return null;
			}
			return file.getAbsolutePath();
		}catch(Exception e){
			Executor.info(TAG, "保存超上下文临时文件异常", e);
			return null;
		}
	}


	/** 将消息的文本内容（content + reasoning + 工具调用简述）拼在一起作为用于估算/摘要的文本 */
	private String getMessageText(ChatMessage m) {
		// Example: content "done" with one call whose arguments are 1000 characters gives "done",
		// then a tool-call line with the name, the first 800 characters of the arguments and a
		// truncation marker.
		if(m == null) return "";
		StringBuilder sb = new StringBuilder();
		if(m.getContent() != null) sb.append(m.getContent());
		if(m.getReasoningContent() != null) sb.append("\n").append(m.getReasoningContent());
		List<ToolCall> toolCalls = m.getToolCalls();
		if(toolCalls != null && !toolCalls.isEmpty()) {
			for(ToolCall tc : toolCalls) {
				if(tc == null || tc.getFunction() == null) continue;
				String fnName = tc.getFunction().getName();
				String argsText = tc.getFunction().getArguments();
				if(argsText == null) argsText = "";
				if(argsText.length() > TOOL_CALL_TEXT_LIMIT) argsText = argsText.substring(0, TOOL_CALL_TEXT_LIMIT) + "...(已截断)";
				sb.append("\n[调用工具] ").append(fnName).append(" ").append(argsText);
			}
		}
		return sb.toString();
	}

	private int estimateTokens(String text) {
		return ChatRequest.estimateTextTokens(text);
	}

	/** 把一组消息序列化为文本并调用 LLM 生成摘要（复用 summarizeTextInChunks，支持分块） */
	private String summarizeMessages(List<ChatMessage> middle) {
		// Flattens each message into a "role: text" line and summarizes the result through
		// summarizeTextInChunks. Returns null for an empty list or when every chunk fails.
		if(middle == null || middle.isEmpty()) return null;
		StringBuilder sb = new StringBuilder();
		for(ChatMessage m : middle) {
			sb.append(m.getRole()).append(": ").append(getMessageText(m)).append("\n");
		}
		return summarizeTextInChunks(sb.toString(), "请将以下对话历史压缩为简洁的中文摘要，保留关键信息、已给出的结论和重要数据，用于无痕切换上下文。不要逐字重复原文，控制在1500字以内。");
	}

	/**
	 * 当摘要不可用（如 LLM 压缩调用失败）时的退化策略：保留原文本截断，
	 * 避免直接丢弃全部历史导致上下文大幅缺失。总长度受 SUMMARY_CHUNK_CHARS 上限保护。
	 */
	private String buildFallbackSummary(List<ChatMessage> messages){
		// Same flattening as summarizeMessages, capped at 25000 characters plus a note: a
		// 30000-character history keeps its first 25000. An empty list yields a fixed placeholder,
		// never null.
		if(messages == null || messages.isEmpty()) return "（无历史内容）";
		Executor.warn(TAG, "摘要不可用，退化为截断保留原文（消息数 " + messages.size() + "），这部分历史信息将不完整");
		StringBuilder sb = new StringBuilder();
		for(ChatMessage m : messages) {
			sb.append(m.getRole()).append(": ").append(getMessageText(m)).append("\n");
		}
		String all = sb.toString();
		if(all.length() <= SUMMARY_CHUNK_CHARS) return all;
		return all.substring(0, SUMMARY_CHUNK_CHARS) + "\n\n（注：因未能生成摘要，此处仅保留历史内容的前" + SUMMARY_CHUNK_CHARS + "字符，后续内容已截断）";
	}

	/**
	 * 分块摘要文本：若文本不超过 SUMMARY_CHUNK_CHARS，直接 summarizeText；
	 * 否则按 SUMMARY_CHUNK_CHARS 分块用 summarizeText 逐块总结，再把块摘要拼接，
	 * 保证输入永不超过分块上限，避免摘要本身再次超长。若全部块都摘要失败，返回 null（由调用方退化为截断）。
	 */
	private String summarizeTextInChunks(String content, String instruction) {
		// Each chunk is summarized separately, with its position added to the instruction. Failed
		// chunks are skipped, so the result may cover only part of the text.
		if(content == null || content.trim().isEmpty()) return null;
		if(content.length() <= SUMMARY_CHUNK_CHARS) {
			return summarizeText(content, instruction);
		}
		// Example: 60000 characters become chunks of 25000, 25000 and 10000, summarized as parts
		// 1/3, 2/3 and 3/3.
		List<String> chunks = splitContent(content);
		StringBuilder merged = new StringBuilder();
		int failed = 0;
		for(int i = 0; i < chunks.size(); i++) {
			String part = summarizeText(chunks.get(i), instruction + "\n（这是全文的第 " + (i + 1) + "/" + chunks.size() + " 段，只总结这一段，不要补全其他内容）");
			if(part == null || part.trim().isEmpty()) {
				failed++;
				Executor.warn(TAG, "摘要分块失败：第 " + (i + 1) + "/" + chunks.size() + " 段，长度 " + chunks.get(i).length());
				continue;
			}
			merged.append(part.trim()).append("\n");
		}
		String result = merged.toString().trim();
		if(result.isEmpty()) {
			Executor.warn(TAG, "摘要全部分块都失败（共 " + chunks.size() + " 段），调用方将退化为截断");
			return null;
		}
		if(failed > 0) {
			Executor.warn(TAG, "摘要不完整：共 " + chunks.size() + " 段，失败 " + failed + " 段，已用其余分块拼接（部分历史信息可能缺失）");
		}
		return result;
	}

	/**
	 * 对超大的"末条消息"生成摘要，返回摘要文本（供 compactContextBySummary 使用）。
	 * 复用 summarizeTextInChunks 分块。
	 */
	private String summarizeLargeLastMessage(String content) {
		// The fallback keeps at most the first 25000 characters, followed by a note that the rest
		// was not summarized.
		if(content == null || content.isEmpty()) return content;
		String summary = summarizeTextInChunks(content, "以下是一条消息，内容可能较长。请完整、忠实地把这段内容压缩为核心要点摘要，不要遗漏重要指令或关键数据。");
		if(summary == null || summary.trim().isEmpty()) {
			// 摘要失败：退化为截断原文，避免直接丢弃内容
			int keep = Math.min(content.length(), SUMMARY_CHUNK_CHARS);
			return content.substring(0, keep) + "\n（内容过长，后续部分未能生成摘要）";
		}
		return summary;
	}

	private List<String> splitContent(String content) {
		List<String> chunks = new ArrayList<String>();
		int len = content.length();
		// The last chunk holds the remainder; input of 25000 characters or fewer yields a single
		// chunk.
		for(int i = 0; i < len; i += SUMMARY_CHUNK_CHARS) {
			chunks.add(content.substring(i, Math.min(len, i + SUMMARY_CHUNK_CHARS)));
		}
		return chunks;
	}

	/** 用 LLM 对一段文本生成摘要 */
	private String summarizeText(String content, String instruction) {
		try {
			// Sends a fresh two-message request (a system role line, then instruction plus text)
			// with maxTokens 2000, so no conversation history goes with it. The first choice's
			// content is taken as the summary.
			return (String) AbstractChatService.runAsPureRequest(() -> {
				ChatRequest sumReq = new ChatRequest();
				sumReq.addMessage(ChatMessage.newSystemMessage("你是一个上下文压缩助手。"));
				sumReq.addMessage(ChatMessage.newUserMessage((instruction == null ? "" : instruction) + "\n\n需要处理的原文内容如下：\n" + content));
				sumReq.setChatService(JsonChatService.this);
				// 给摘要输出留足 token 预算
				sumReq.setMaxTokens(SUMMARY_MAX_TOKENS);
				ChatResponse resp = request(sumReq);
				if(resp == null || resp.getChoices() == null || resp.getChoices().isEmpty()) return null;
				return resp.getChoices().get(0).getContent();
			});
		} catch(Exception e) {
			Executor.warn(TAG, "调用LLM生成摘要失败（调用方将退化为截断，历史信息可能部分丢失）", e);
			return null;
		}
	}

	/**
	 * 自动处理上下文后重发请求前，若最后一条不是用户消息则追加一条"继续"，
	 * 保证请求以用户消息结尾。
	 */
	private void appendContinueIfLastIsNotUser(ChatRequest request){
		if(request == null) return;
		ChatMessage last = request.getLastMessage();
		if(last == null) return;
		if(!last.isUserMessage()){
			request.addMessage(ChatMessage.newUserMessage("继续"));
		}
	}

	/**
	 * 压缩完成后，把调整好消息的同一个 request 按原请求模式重发。
	 */
	private void resendAfterCompact(ChatRequest request) {
		// Checked again after compaction, which itself sends requests; an aborted request is only
		// marked finished.
		if(request.isAborted()) {
			request.setFinished(true);
			Executor.info(TAG, "会话已被终止，放弃压缩后的重发");
			return;
		}
		request.setResponse(null);
		request.setFinished(false);
		// The mode recorded by the last request* call on this request. A missing or unknown value
		// falls back to a sync resend.
		Object mode = request.getData(KEY_CTX_MODE);
		appendContinueIfLastIsNotUser(request);
		if("stream".equals(mode)) {
			requestStream(request);
		} else if("async".equals(mode)) {
			requestAsync(request);
		} else {
			// 同步或未知模式：直接执行同步请求
			doSyncRequest(request);
		}
	}

	/**
	 * Builds a service for the "self" Thing taken from the given context.
	 */
	public static JsonChatService create(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		return new JsonChatService(self, actionContext);
	}

	/**
	 * Future for a streaming request. The Call can be replaced when a continuation or a loop
	 * resends, so stop() always cancels the latest one.
	 */
	public static class JSONChatFuture extends ChatFuture{
		/**
		 * Replaced through setCall when a continuation or loop resend starts a new Call.
		 */
		Call call;
		ChatRequest request;

		public JSONChatFuture(ChatRequest request, Call call){
			this.request = request;
			this.call = call;
		}

		public Call getCall() {
			return call;
		}

		public void setCall(Call call) {
			this.call = call;
		}

		@Override
		public boolean stop() {
			// Sets the stop flag the loop guard checks, then cancels the current Call; it returns
			// true even when there is no Call.
			if(!this.request.getStop()) {
				this.request.setStop(true);
			}
			if(this.call != null) this.call.cancel();
			return true;
		}
	}
}
