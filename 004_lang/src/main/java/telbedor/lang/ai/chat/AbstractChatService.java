/*
 * Base class for chat services that holds the listeners, the tool set and the tool-call handling
 * shared by concrete services. executeToolCalls is applied to a reply. When it returns null the
 * request ends and one of the fire methods reports the outcome. Otherwise a ToolExecutor runs the
 * tools and sends the follow-up request. A thread-local flag marks pure requests, for which
 * listeners are not told and tools are not run.
 */
package telbedor.lang.ai.chat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.executor.Executor;

/**
 * 聊天服务的基类：监听器、工具和工具调用的执行。
 */
public abstract class AbstractChatService implements ChatService{
	private static final String TAG = AbstractChatService.class.getName();
	
	/**
	 * 纯请求（比如生成摘要）不通知监听器，也不执行工具调用。
	 */
	private static final ThreadLocal<Boolean> pureRequest = new ThreadLocal<Boolean>();
	
	/**
	 * Copy-on-write, so listeners can be added or removed while an event is being fired without a
	 * ConcurrentModificationException.
	 */
	protected List<ChatListener> listenerList = new CopyOnWriteArrayList<ChatListener>();
	protected Thing thing;
	protected ActionContext actionContext;
	/**
	 * 一轮对话（最后一条用户消息之后）最多执行的工具调用数，-1表示不限制。
	 */
	protected int maxToolCalls = -1;
	/** Tools事物 */
	protected Thing tools;
	
	public AbstractChatService(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
	}
	
	public String getName() {
		// Without a config thing the class's simple name is used, which is what log messages show.
		if(thing != null) {
			return thing.getMetadata().getName();
		}else {
			return getClass().getSimpleName();
		}
	}
	
	/**
	 * 聊天服务的配置事物（The service's thing; a public board takes the caller's identity from it.）
	 */
	public Thing getConfig() {
		return thing;
	}
	
	@Override
	public void addChatListener(ChatListener listener) {
		// Duplicate registrations are ignored, as judged by equals, so a listener is notified once
		// per event.
		if(!listenerList.contains(listener)) {
			listenerList.add(listener);
		}
	}
	
	@Override
	public void removeChatListener(ChatListener listener) {
		listenerList.remove(listener);
	}
	
	@Override
	public void setTools(Thing tools) {
		this.tools = tools;
	}
	
	@Override
	public Thing getTools() {
		return tools;
	}
	
	@Override
	public String getToolsJson() {
		if(tools == null) {
			return null;
		}
		// The JSON comes from the tools thing's toJson action.
		return (String) tools.doAction("toJson", actionContext);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Thing getToolByFunctionName(String name) {
		if(tools == null || name == null) {
			return null;
		}
		// Each lookup runs getTools, then toMapData on every tool until one matches, so the cost
		// grows with the number of tools. The first match wins.
		List<Thing> toolList = (List<Thing>) tools.doAction("getTools", actionContext);
		if(toolList == null) {
			return null;
		}
		for(Thing tool : toolList) {
			// 函数名以提供给模型的工具数据为准
			Object data = tool.doAction("toMapData", actionContext);
			if(data instanceof Map) {
				Object function = ((Map<String, Object>) data).get("function");
				// A tool matches when data.function.name equals name; for example,
				// {function:{name:"search"}} matches "search".
				if(function instanceof Map && name.equals(((Map<String, Object>) function).get("name"))) {
					return tool;
				}
			}
		}
		return null;
	}
	
	public static boolean isPureRequest() {
		return pureRequest.get() != null;
	}
	
	/**
	 * 在当前线程以纯请求的方式执行，执行期间不通知监听器，也不执行工具调用。
	 */
	public static Object runAsPureRequest(Callable<Object> callable) throws Exception {
		// Saving and restoring the old value lets pure requests nest. The inner finally puts back
		// the outer flag instead of clearing it.
		Boolean old = pureRequest.get();
		pureRequest.set(true);
		try {
			return callable.call();
		}finally {
			pureRequest.set(old);
		}
	}
	
	/**
	 * 执行返回结果中的工具调用。
	 * 
	 * 先把携带工具调用的assistant消息加到请求的消息中，再执行工具，工具的结果作为tool消息加在它之后，
	 * 所有工具执行完后由ToolExecutor按原来的方式（同步、异步或流）发送后续的请求。
	 * @return 没有需要执行的工具调用时返回null，调用者结束本次请求，否则返回response
	 */
	public ChatResponse executeToolCalls(ChatRequest request, ChatResponse response, boolean stream, boolean async) throws Exception{
		// Pure requests and empty replies end here. Only the first choice's tool calls are ever
		// considered.
		if(isPureRequest() || response == null || response.getChoices().isEmpty()) {
			return null;
		}
		ChatMessage message = response.getChoices().get(0);
		List<ToolCall> toolCalls = message.getToolCalls();
		if(toolCalls == null || toolCalls.isEmpty()) {
			return null;
		}
		
		// The limit counts the calls since the last user message plus this batch. With
		// maxToolCalls 5, three earlier calls and three new ones give 6 > 5, so nothing runs and
		// null ends the request. Zero or a negative value disables the limit.
		if(maxToolCalls > 0 && countToolCalls(request) + toolCalls.size() > maxToolCalls) {
			Executor.warn(TAG, "Too many tool calls, max=" + maxToolCalls + ", chatService=" + getName());
			return null;
		}
		
		// A single listener veto ends the request before the assistant message is added.
		if(!fireToolCalls(request, response)) {
			return null;
		}
		
		// 携带工具调用的assistant消息要在工具的结果之前
		request.addMessage(message);
		
		ToolExecutor toolExecutor = new ToolExecutor(request, response, actionContext);
		toolExecutor.stream = stream;
		toolExecutor.async = async;
		for(ToolCall toolCall : toolCalls) {
			// Calls not yet bound to a tool thing are resolved by function name; a name that
			// matches no tool leaves the thing null.
			if(toolCall.getToolThing() == null && toolCall.getFunction() != null) {
				toolCall.setToolThing(getToolByFunctionName(toolCall.getFunction().getName()));
			}
			ToolCallback callback = new ToolCallback(toolExecutor, toolCall);
			callback.stream = stream;
			toolCall.setCallback(callback);
			toolExecutor.addToolCallback(callback);
		}
		request.setToolExecutor(toolExecutor);
		
		// 工具的变量放在单独的一层中
		actionContext.push();
		// The pop in finally keeps the context stack balanced even when a tool throws.
		try {
			toolExecutor.execute();
		}finally {
			actionContext.pop();
		}
		// A non-null return tells the caller that the follow-up request is now in the executor's
		// hands.
		return response;
	}
	
	/**
	 * 最后一条用户消息之后已经发出的工具调用数。
	 */
	private int countToolCalls(ChatRequest request) {
		int count = 0;
		List<ChatMessage> messages = request.getMessages();
		// Walks backwards and stops at the most recent user message. For example, [user, assistant
		// with 2 calls, tool, tool] counts 2.
		for(int i = messages.size() - 1; i >= 0; i--) {
			ChatMessage message = messages.get(i);
			if(message.isUserMessage()) {
				break;
			}
			if(message.getToolCalls() != null) {
				count += message.getToolCalls().size();
			}
		}
		return count;
	}
	
	/**
	 * 询问所有监听器是否执行工具调用，任何一个返回false都不执行。
	 */
	protected boolean fireToolCalls(ChatRequest request, ChatResponse response) {
		boolean execute = true;
		for(ChatListener listener : listenerList) {
			try {
				// With &=, every listener is still asked after a false. A listener that throws is
				// logged and does not count as a veto.
				execute &= listener.onToolCalls(this, request, response);
			}catch(Exception e) {
				Executor.info(TAG, "onToolCalls: invoke chat listener exception, chatService=" + getName() + ", listener=" + listener.getName(), e);
			}
		}
		return execute;
	}
	
	/**
	 * 请求在工具调用期间被中断，结束请求并通知监听器，由监听器保存会话。
	 */
	public void saveOnInterrupt(ChatRequest request, ChatResponse response) {
		// Unlike the fire methods, this notifies listeners even during a pure request.
		request.setFinished(true);
		fire("onStreamRequestFinished", listener -> listener.onStreamRequestFinished(this, request));
	}
	
	protected void fireResult(ChatRequest request, ChatResponse response) {
		// Each terminal fire method marks the request finished before listeners run, so they see
		// it as done. fireStreamResult leaves the request open.
		request.setFinished(true);
		if(!isPureRequest()) {
			fire("onResult", listener -> listener.onResult(this, request, response));
		}
	}
	
	protected void fireStreamResult(ChatRequest request, ChatResponse response) {
		if(!isPureRequest()) {
			fire("onStreamResult", listener -> listener.onStreamResult(this, request, response, false));
		}
	}
	
	protected void fireStreamFinished(ChatRequest request) {
		request.setFinished(true);
		if(!isPureRequest()) {
			fire("onStreamRequestFinished", listener -> listener.onStreamRequestFinished(this, request));
		}
	}
	
	protected void fireError(ChatRequest request, ChatResponseError error) {
		request.setFinished(true);
		if(!isPureRequest()) {
			fire("onError", listener -> listener.onError(this, request, error));
		}
	}
	
	protected void fireFailure(ChatRequest request, Exception exception) {
		request.setFinished(true);
		if(!isPureRequest()) {
			fire("onException", listener -> listener.onException(this, request, exception));
		}
	}
	
	/**
	 * 通知所有监听器，监听器的异常只记录。
	 */
	private void fire(String event, Consumer<ChatListener> call) {
		// One failing listener does not stop the rest from being notified.
		for(ChatListener listener : listenerList) {
			try {
				call.accept(listener);
			}catch(Exception e) {
				Executor.info(TAG, event + ": invoke chat listener exception, chatService=" + getName() + ", listener=" + listener.getName(), e);
			}
		}
	}
}
