/*
 * Relays messages between a chat service and a string handler. Each chat service result goes to
 * the monitor, and any non-null string it returns is passed to the handler. Each handler response
 * goes to the monitor in the same way, and any non-null string it returns is sent back to the chat
 * service. A null from the monitor, a missing peer, or an exception or error ends the loop. The
 * autoChatting flag is shared by the two inner listeners and the fire methods: the first send sets
 * it and fires the started events, and the end of the loop clears it and fires the stopped events.
 */
package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.handler.Handler;
import telbedor.lang.handler.HandlerListener;

/**
 * 自动聊天器，在ChatService和定义的Handler之间自动传递消息进行对话。
 * 
 * ChatService的返回交给Handler，Handler的返回再交给ChatService，由Monitor控制何时结束。
 *
 */
public class AutoChatter extends Chatter{
	/**
	 * Receives the strings the monitor chooses; its responses come back through handlerListener,
	 * which setHandler registers on it.
	 */
	Handler<String, String> handler;
	AutoChatterMonitor monitor;
	/**
	 * True from the first send until the loop ends, so the started events fire once per run.
	 */
	boolean autoChatting = false;
	List<AutoChatterListener> autoChatterListenerList = new ArrayList<>();
	AutoChatterChatListenerImpl chatListener = new AutoChatterChatListenerImpl(this);
	AutoChatterHandlerListener handlerListener = new AutoChatterHandlerListener(this);
	
	public AutoChatter(Thing self, ActionContext actionContext){
		super(self, actionContext);
		// Called after super returns because field initializers such as chatListener only run at
		// that point; chat service results reach the loop through this listener.
		setListener(chatListener);
		
		Thing handlerThing = (Thing) self.doAction("getHandler", actionContext);
		if(handlerThing != null){
			@SuppressWarnings("unchecked")
			Handler<String, String> handler = (Handler<String, String>) handlerThing.doAction("create", actionContext);
			setHandler(handler);
		}
		
		Thing monitorThing = (Thing) self.doAction("getMonitor", actionContext);
		if(monitorThing != null){
			AutoChatterMonitor monitor = (AutoChatterMonitor) monitorThing.doAction("create", actionContext);
			setMonitor(monitor);
		}else {
			// Without a monitor definition a default monitor is built, and a missing or
			// non-positive max count becomes 10, so 0 or -3 both give 10.
			Integer maxCount = (Integer) self.doAction("getMaxCount", actionContext);
			String endFlag = (String) self.doAction("getEndFlag", actionContext);
			if(maxCount == null || maxCount < 1)
				maxCount = 10;
			DefaultAutoChatterMonitor monitor = new DefaultAutoChatterMonitor(maxCount, endFlag);
			setMonitor(monitor);
		}
		
		// Sent last, after the handler and monitor are set, because replies are routed through
		// them; null or empty start content leaves the chatter idle until a send method is called.
		String content = (String) self.doAction("getStartContent", actionContext);
		if(content != null && !content.isEmpty()){
			sendToChatService(content);
		}
	}
	
	public AutoChatterMonitor getMonitor() {
		return monitor;
	}

	public void setMonitor(AutoChatterMonitor monitor) {
		this.monitor = monitor;
	}
	
	public Handler<String, String> getHandler() {
		return handler;
	}
	
	public void sendToChatService(String content){
		fireBeforeSendToChatService(content);
		
		// The before-send event has already marked the run as started by this point.
		if(chatService == null){
			fireChatServiceException("null", new RuntimeException("Chat service is null"));
		}else{
			requestAsync(content);
		}
	}
	
	public void sendToHandler(String request){
		fireBeforeSendToHandler(request);
		// The response is not returned here; it arrives later through
		// handlerListener.onHandlerResponse or onHandlerResponseStreamEnd.
		handler.handle(request);
	}

	public void setHandler(Handler<String, String> handler) {
		// Detaching the old handler keeps its later responses from driving this chatter.
		if(this.handler != null)
			this.handler.removeListener(handlerListener);
		this.handler = handler;
		handler.addListener(handlerListener);
	}

	static class AutoChatterHandlerListener implements HandlerListener<String, String>{
		AutoChatter autoChatter;
		
		AutoChatterHandlerListener(AutoChatter autoChatter){
			this.autoChatter = autoChatter;
		}
		
		@Override
		public void onHandlerResponse(Handler<String, String> handler, String request, String response) {
			autoChatter.fireHandlerResponse(request, response);
			
			String content = null;
			// With no monitor, content stays null and the run ends after the first handler
			// response.
			if(autoChatter.monitor != null){
				content = autoChatter.monitor.onHandlerResponse(autoChatter, handler, request, response);
			}
			
			// Stops when the monitor returns null or no chat service is set; unlike the exception
			// path, the stopped events fire here even if no run was in progress.
			if(content != null && autoChatter.chatService != null){
				autoChatter.sendToChatService(content);
			}else{
				autoChatter.autoChatting = false;
				autoChatter.fireAutoChatStopped();
			}
		}

		/**
		 * Partial stream chunks are ignored; only the stream end moves the loop on, and its result
		 * is treated as a full response.
		 */
		@Override
		public void onHandlerResponseStream(Handler<String, String> handler, String request, String response) {
			
		}

		@Override
		public void onHandlerResponseStreamEnd(Handler<String, String> handler, String request, String result) {
			onHandlerResponse(handler, request, result);
		}
		
		@Override
		public void onHandlerException(Handler<String, String> handler, String request, Throwable throwable) {
			// Only a running loop is stopped, so repeated failures fire the stopped events once.
			if(autoChatter.autoChatting){
				autoChatter.autoChatting = false;
				autoChatter.fireAutoChatStopped();
			}
		}
	}
	
	/**
	 * The monitor is notified before the listeners, here and in fireAutoChatStopped.
	 */
	protected void fireAutoChatStarted(){
		if(monitor != null)
			monitor.onAutoChatStarted();

		for (AutoChatterListener listener : autoChatterListenerList) {
			listener.autoChatStarted(this);
		}
	}
	
	protected void fireAutoChatStopped(){
		if(monitor != null)
			monitor.onAutoChatStopped();
		
		for (AutoChatterListener listener : autoChatterListenerList) {
			listener.autoChatStopped(this);
		}
	}
	
	protected void fireChatServiceResult(ChatMessage result){
		for (AutoChatterListener listener : autoChatterListenerList) {
			listener.onChatServiceResult(this, result);
		}
	}
	
	protected void fireHandlerResponse(String request, String response){
		for (AutoChatterListener listener : autoChatterListenerList) {
			listener.onHandlerResponse(this, request, response);
		}
	}
	
	/**
	 * Both before-send methods mark the start, so a run may begin from either side.
	 */
	protected void fireBeforeSendToChatService(String content){
		if(!autoChatting){
			autoChatting = true;
			fireAutoChatStarted();
		}
		
		for (AutoChatterListener listener : autoChatterListenerList) {
			listener.beforeSendToChatService(this, content);
		}
	}
	
	protected void fireBeforeSendToHandler(String request){
		if(!autoChatting){
			autoChatting = true;
			fireAutoChatStarted();
		}
		
		for (AutoChatterListener listener : autoChatterListenerList) {
			listener.beforeSendToHandler(this, request);
		}
	}
	
	static class AutoChatterChatListenerImpl implements ChatterListener{
		AutoChatter autoChatter;
		
		AutoChatterChatListenerImpl(AutoChatter autoChatter){
			this.autoChatter = autoChatter;
		}
		
		@Override
		public void startChatting(ChatService chatService) {
			//不做处理
		}

		@Override
		public void chatStopped() {
			//不做处理
		}
		
		@Override
		public void onToolCalls(ChatRequest request, ChatResponse chatResponse) {
			//不做处理
		}

		@Override
		public void onToolCallExecuted(ChatRequest request, ChatResponse chatResponse, ToolCall toolCall, ChatMessage message) {
			//不做处理
		}
		
		/**
		 * Mirrors the handler listener: the monitor turns the result into the handler's next
		 * request, and a null request or a missing handler ends the run.
		 */
		@Override
		public void onChatServiceResult(ChatMessage result) {
			autoChatter.fireChatServiceResult(result);
			String request = null;
			if(autoChatter.monitor != null){
				request = autoChatter.monitor.onChatServiceResult(autoChatter, result);
			}
			
			if(request != null && autoChatter.handler != null){
				autoChatter.sendToHandler(request);
			}else{
				autoChatter.autoChatting = false;
				autoChatter.fireAutoChatStopped();
			}
		}
		
		@Override
		public void onException(Throwable e) {
			if(autoChatter.autoChatting){
				autoChatter.autoChatting = false;
				autoChatter.fireAutoChatStopped();
			}
		}

		@Override
		public void onError(String id, String msg) {
			if(autoChatter.autoChatting){
				autoChatter.autoChatting = false;
				autoChatter.fireAutoChatStopped();
			}
		}
	}
	
	/**
	 * Also stores the new chatter in actionContext.g() under the self thing's metadata name.
	 */
	public static AutoChatter create(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		AutoChatter chatter = new AutoChatter(self, actionContext);

		actionContext.g().put(self.getMetadata().getName(), chatter);
		return chatter;
	}
}
