/*
 * Carries one tool call's result back to its ToolExecutor. The finished flag means only the first
 * setResult counts, including the message set by cancel. The result is stored on the ToolCall and
 * then either appended as a tool message to the executor's request, or, once a compressed context
 * has been set, inserted right after the assistant message that issued the call, unless a matching
 * tool message is already there. The executor is told through onToolCallFinished in both cases.
 */
package telbedor.lang.ai.chat;

import java.util.List;

import telbedor.lang.ui.UIComponentFactory;

public class ToolCallback {
	boolean async = false;
	boolean stream;
	ToolExecutor toolExecutor;
	boolean finished = false;
	boolean canceled = false;
	/**
	 * Set by either setCompressedContext overload; it switches setResult to the insertion path.
	 */
	boolean compressContext = false;
	ToolCall toolCall;
	ChatMessage toolMessage;
	
	public ToolCallback(ToolExecutor toolExecutor, ToolCall toolCall) {
		this.toolExecutor = toolExecutor;
		this.toolCall = toolCall;
	}
	
	public ChatRequest getRequest() {
		return this.toolExecutor.request;
	}
	
	public void async() {
		this.async = true;
	}

	/**
	 * 由 async() 替代。
	 */
	public void setAsync(boolean async) {
		this.async = async;
	}

	public boolean isAsync() {
		return this.async;
	}
	
	/**
	 * 判断是否使用流模式
	 */
	public boolean isStream() {
		return stream;
	}

	public boolean isCompressContext() {
		return compressContext;
	}
	
	public void setCompressedContext(String compressedContext) {
		this.compressContext = true;
		getRequest().setCompressedContext(compressedContext);
	}
	
	public void setCompressedContext(String compressedContext, int keepCount) {
		this.compressContext = true;
		getRequest().setCompressedContext(compressedContext, keepCount);
	}

	public UIComponentFactory getUIFactory() {
		return this.toolExecutor.request.getUiComponentFactory();
	}
	
	/**
	 * If a result was already set, the cancel text is dropped, but canceled still becomes true.
	 */
	void cancel() {
		setResult("该工具已被取消执行。");
		this.canceled = true;
	}
	
	public void setResult(String result) {
		if (this.finished) {
			return;
		}
		this.finished = true;
		toolCall.callBackSetResult(result);
		ChatRequest request = this.toolExecutor.request;
		if (!isCompressContext()) {
			toolMessage = new ChatMessage("tool", null);
			toolMessage.setToolCallId(toolCall.id);
			try{
				// If the limiter throws, the content becomes a JSON-like error with status 500 and
				// the exception message.
				toolMessage.setContent(ToolResultLimiter.limit(result));
			}catch(Exception e) {
				toolMessage.setContent("{\"status\":500, \"message\":\"" + e.getMessage() + "\"}");
			}
			// The request is marked unfinished with no response before the tool message is added.
			request.setResponse(null);
			request.setFinished(false);
			request.addMessage(toolMessage);
		} else {
			List<ChatMessage> messages = request.getMessages();
			int assistantIndex = findAssistantMessageIndex(messages);
			// Nothing is inserted when no assistant message carries this id, or when its tool
			// message already follows.
			if (assistantIndex >= 0 && !isFollowedByToolMessage(messages, assistantIndex)) {
				toolMessage = toolCall.getResponseMessage();
				messages.add(assistantIndex + 1, toolMessage);
			}
		}
		this.toolExecutor.onToolCallFinished(this);
	}
	
	public ChatMessage getToolMessage() {
		return toolMessage;
	}

	/**
	 * Returns the oldest assistant message that carries this call's id.
	 */
	private int findAssistantMessageIndex(List<ChatMessage> messages) {
		if (messages == null || toolCall == null || toolCall.getId() == null) {
			return -1;
		}
		String id = toolCall.getId();
		for(int i=0; i<messages.size(); i++) {
			ChatMessage message = messages.get(i);
			if (message != null && message.isAssistantMessage() && message.getToolCalls() != null) {
				for(ToolCall call : message.getToolCalls()) {
					if (call != null && id.equals(call.getId())) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	private boolean isFollowedByToolMessage(List<ChatMessage> messages, int assistantIndex) {
		if (toolCall == null || toolCall.getId() == null) {
			return false;
		}
		// The scan stops at the next assistant message, so a tool message with this id after a
		// later assistant turn does not count.
		for(int i=assistantIndex + 1; i<messages.size(); i++) {
			ChatMessage message = messages.get(i);
			if (message == null) {
				continue;
			}
			if (message.isAssistantMessage()) {
				return false;
			}
			if (toolCall.getId().equals(message.getToolCallId())) {
				return true;
			}
		}
		return false;
	}
}
