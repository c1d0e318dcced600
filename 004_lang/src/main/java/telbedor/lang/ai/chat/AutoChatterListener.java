/*
 * Callbacks that AutoChatter fires before each send, on results from either side, and when its
 * loop starts and stops.
 */
package telbedor.lang.ai.chat;

/**
 * AutoChatter的事件监听器。
 *
 */
public interface AutoChatterListener {
	public void autoChatStarted(AutoChatter autoChatter);
	
	public void autoChatStopped(AutoChatter autoChatter);
	
	public void onChatServiceResult(AutoChatter autoChatter, ChatMessage result);
	
	public void onHandlerResponse(AutoChatter autoChatter, String request, String response);
	
	public void beforeSendToChatService(AutoChatter autoChatter, String content);
	
	public void beforeSendToHandler(AutoChatter autoChatter, String request);
}
