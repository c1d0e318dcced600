package telbedor.lang.ai.chat;

/**
 * 聊天事件监听器。
 *
 */
public interface ChatListener {

	/**
	 * 正式聊天结果。
	 * @param chatService
	 * @param request
	 * @param response
	 */
	public void onResult(ChatService chatService, ChatRequest request, ChatResponse response);
	
	/**
	 * 流请求返回一组结果后的消息事件，表示收到完整的一组数据后会立即调一次。
	 * @param chatService
	 * @param request
	 * @param response
	 */
	public void onStreamResult(ChatService chatService, ChatRequest request, ChatResponse response, boolean end);
	
	/**
	 * 流请求完成后的消息事件。
	 * @param chatService
	 * @param request
	 */
	public void onStreamRequestFinished(ChatService chatService, ChatRequest request);
	
	/**
	 * 请求过程中发生异常时调用的方法。
	 * @param chatService
	 * @param request
	 * @param exception
	 */
	public void onException(ChatService chatService, ChatRequest request, Exception exception);
	
	/**
	 * 当返回错误时调用的方法。
	 * @param chatService
	 * @param request
	 * @param responseError
	 */
	public void onError(ChatService chatService, ChatRequest request, ChatResponseError responseError);
	
	/**
	 * 在请求中发现有ToolCall请求。
	 * @param chatService
	 * @param request
	 * @param response
	 */
	public boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response);

	/**
	 * 触发一个工具调用，得到一个返回。
	 * @param chatService
	 * @param request
	 * @param response
	 */
	public void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response, ToolCall toolCall, ChatMessage message);
	
	/**
	 * 获取当前监听器的名称。
	 * @return
	 */
	public String getName();
}
