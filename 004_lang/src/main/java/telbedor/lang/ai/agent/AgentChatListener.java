/*
 * Connects chat service callbacks to an AbstractAgent by passing each one to the matching agent
 * method. The agent thus learns of results, streamed chunks, end of stream, exceptions, errors and
 * tool calls. onToolCallExecuted does nothing. The listener keeps the agent given at construction
 * and takes its name from that agent's edit thing.
 */
package telbedor.lang.ai.agent;

import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ToolCall;

public class AgentChatListener implements ChatListener {
	AbstractAgent agent;
	
	public AgentChatListener(AbstractAgent agent) {
		this.agent = agent;
	}

	@Override
	public void onResult(ChatService chatService, ChatRequest request, ChatResponse response) {
		agent.fireChatFinished(response);
	}

	@Override
	public void onStreamResult(ChatService chatService, ChatRequest request,
			ChatResponse response, boolean end) {
		// The end flag is not passed on; the agent learns that a stream has ended through
		// onStreamRequestFinished.
		agent.fireChatStreamResult(response);
	}

	@Override
	public void onStreamRequestFinished(ChatService chatService, ChatRequest chatRequest) {
		agent.onChatStreamFinished(chatRequest);
	}

	@Override
	public void onException(ChatService chatService, ChatRequest request, Exception e) {
		agent.fireChatException(e);
	}

	@Override
	public void onError(ChatService chatService, ChatRequest request,
			ChatResponseError error) {
		agent.fireChatError(error);
	}

	@Override
	public boolean onToolCalls(ChatService chatService, ChatRequest request,
			ChatResponse response) {
		return agent.onToolCalls(chatService, request, response);
	}

	@Override
	public void onToolCallExecuted(ChatService chatService, ChatRequest request,
			ChatResponse response, ToolCall toolCall, ChatMessage toolMessage) {
	}
	
	@Override
	public String getName() {
		// The name is "Agent: " plus the edit thing's name, so an edit thing named Demo gives
		// "Agent: Demo".
		return "Agent: " + agent.getEditThing().getMetadata().getName();
	}
	
	
}
