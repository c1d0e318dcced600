/*
 * Callbacks through which a Chatter reports one chat to a single listener: start, results, tool
 * steps, errors and stop.
 */
package telbedor.lang.ai.chat;

public interface ChatterListener {
	
	void startChatting(ChatService chatService);
	
	void chatStopped();
	
	void onChatServiceResult(ChatMessage message);
	
	void onException(Throwable t);
	
	void onError(String code, String message);
	
	void onToolCalls(ChatRequest request, ChatResponse response);
	
	void onToolCallExecuted(ChatRequest request, ChatResponse response, ToolCall toolCall, ChatMessage toolMessage);
	
}
