/*
 * Holds an error that a chat service answered with. The id and message are fixed at construction,
 * the request and service are attached later through setters, and toString joins id and message as
 * "id: message".
 */
package telbedor.lang.ai.chat;

/**
 * 聊天服务返回的错误。
 */
public class ChatResponseError {
	/** 错误的代码 */
	String id;
	String message;
	ChatRequest request;
	ChatService chatService;
	
	public ChatResponseError(String id, String message) {
		this.id = id;
		this.message = message;
	}
	
	public String getId() {
		return id;
	}
	
	public String getMessage() {
		return message;
	}
	
	public ChatRequest getRequest() {
		return request;
	}
	
	public void setRequest(ChatRequest request) {
		this.request = request;
	}
	
	public void setChatService(ChatService chatService) {
		this.chatService = chatService;
	}
	
	@Override
	public String toString() {
		return id + ": " + message;
	}
}
