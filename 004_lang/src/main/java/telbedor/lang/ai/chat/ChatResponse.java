/*
 * Accumulates a chat reply as a list of choice messages plus token usage, linked to its request
 * and service. When streaming, each chunk arrives as its own ChatResponse. addResponse folds each
 * chunk into the running response, merging messages by position and tool calls by index.
 */
package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.List;

import telbedor.lang.ai.TokenUsage;

/**
 * 聊天服务返回的结果，choices是返回的消息，通常只有一条。流式请求时每个返回的数据块是一个ChatResponse，
 * 用addResponse合并成完整的结果。
 */
public class ChatResponse {
	ChatRequest request;
	ChatService chatService;
	/**
	 * Starts empty rather than null, which is why the getters test isEmpty.
	 */
	List<ChatMessage> choices = new ArrayList<ChatMessage>();
	TokenUsage usage;
	
	public ChatResponse(ChatRequest request) {
		this.request = request;
	}
	
	/**
	 * 只有一条消息的结果。
	 */
	public ChatResponse(ChatRequest request, ChatMessage message) {
		this.request = request;
		choices.add(message);
	}
	
	public void addMessage(ChatMessage message) {
		choices.add(message);
	}
	
	/**
	 * 合并流式返回的一个数据块：按序号合并每条消息的内容、思考内容和结束原因，工具调用按index合并，
	 * id、类型和函数名取第一次出现的值，参数的文本依次拼接。用量取最后返回的值。
	 */
	public void addResponse(ChatResponse part) {
		if(part == null || part == this) {
			return;
		}
		for(int i = 0; i < part.choices.size(); i++) {
			ChatMessage partMessage = part.choices.get(i);
			// A choice seen for the first time is stored as is, so the chunk's message object
			// becomes the accumulator for later chunks.
			if(i >= choices.size()) {
				choices.add(partMessage);
				continue;
			}
			
			ChatMessage message = choices.get(i);
			message.merge(partMessage);
			// The finish reason comes from the latest chunk that carries one; chunks without it
			// leave it unchanged.
			if(partMessage.getFinishReason() != null) {
				message.setFinishReason(partMessage.getFinishReason());
			}
			if(partMessage.getToolCalls() != null) {
				for(ToolCall toolCall : partMessage.getToolCalls()) {
					mergeToolCall(message, toolCall);
				}
			}
		}
		
		// Usage is replaced, not added, so only the totals reported last are kept.
		if(part.usage != null) {
			usage = part.usage;
		}
	}
	
	private void mergeToolCall(ChatMessage message, ToolCall part) {
		if(message.getToolCalls() == null) {
			message.setToolCalls(new ArrayList<ToolCall>());
		}
		
		ToolCall toolCall = null;
		for(ToolCall call : message.getToolCalls()) {
			// 相同的index是同一个调用，除非两者都有id且不同
			if(call.index == part.index && (call.id == null || part.id == null || call.id.equals(part.id))) {
				toolCall = call;
				break;
			}
		}
		if(toolCall == null) {
			// The unmatched part itself is stored and becomes the accumulator for that call.
			message.getToolCalls().add(part);
			return;
		}
		
		if(toolCall.id == null) {
			toolCall.id = part.id;
		}
		if(toolCall.type == null) {
			toolCall.type = part.type;
		}
		if(toolCall.toolThing == null) {
			toolCall.toolThing = part.toolThing;
		}
		if(part.function != null) {
			if(toolCall.function == null) {
				toolCall.function = part.function;
			}else {
				// Once the function is set, later fragments only add argument text; the name from
				// the first fragment stays.
				toolCall.function.appendArguments(part.function);
			}
		}
	}
	
	public List<ChatMessage> getChoices() {
		return choices;
	}
	
	/**
	 * 第一条消息的内容。
	 */
	public String getContent() {
		if(choices.isEmpty()) {
			return null;
		}
		return choices.get(0).getContent();
	}
	
	/**
	 * 第一条消息的思考内容。
	 */
	public String getReasoningContent() {
		if(choices.isEmpty()) {
			return null;
		}
		return choices.get(0).getReasoningContent();
	}
	
	/**
	 * 第一条消息是否因为长度限制被截断。
	 */
	public boolean isCut() {
		return !choices.isEmpty() && choices.get(0).isCut();
	}
	
	public TokenUsage getUsage() {
		return usage;
	}
	
	public void setUsage(TokenUsage usage) {
		this.usage = usage;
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
}
