/*
 * Adapts a CompletionService to ChatService. request flattens the messages into one prompt, calls
 * complete, and records the reply on the request both as its response and as a new message. The
 * async and stream variants run the same synchronous request on a new thread and report through
 * the inherited fire methods.
 */
package telbedor.lang.ai.completion;

import telbedor.lang.ai.chat.AbstractChatService;
import telbedor.lang.ai.chat.ChatFuture;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;

/**
 * 把补全服务当作聊天服务使用：消息按"角色: 内容"逐行拼成提示词，最后是"assistant:"，补全的结果作为助手的回复。
 * 补全服务不支持工具。
 */
public class CompletionChatService extends AbstractChatService{
	CompletionService completionService;
	
	public CompletionChatService(CompletionService completionService) {
		super(null, null);
		this.completionService = completionService;
	}

	@Override
	public ChatResponse request(ChatRequest request) {
		StringBuilder prompt = new StringBuilder();
		for(ChatMessage message : request.getMessages()) {
			prompt.append(message.getRole()).append(": ").append(message.getContent()).append("\n");
		}
		prompt.append("assistant:");
		
		// For one user message "Hi", the prompt is "user: Hi\nassistant:", and the completion text
		// becomes the assistant reply.
		ChatMessage message = ChatMessage.newAssistantMessage(completionService.complete(prompt.toString()));
		ChatResponse response = new ChatResponse(request, message);
		request.setResponse(response);
		request.addMessage(message);
		return response;
	}

	@Override
	public void requestAsync(ChatRequest request) {
		new Thread(() -> {
			try {
				fireResult(request, request(request));
			}catch(Exception e) {
				fireFailure(request, e);
			}
		}, "CompletionChatService").start();
	}

	@Override
	public ChatFuture requestStream(ChatRequest request) {
		request.setFinished(false);
		Thread thread = new Thread(() -> {
			try {
				ChatResponse response = request(request);
				// Stopping cannot interrupt the completion call. It only keeps the stream result
				// and finish events from firing once the call returns.
				if(!request.getStop()) {
					fireStreamResult(request, response);
					fireStreamFinished(request);
				}
			}catch(Exception e) {
				fireFailure(request, e);
			}
		}, "CompletionChatService");
		ChatFuture future = new ChatFuture() {
			@Override
			public boolean stop() {
				if(!request.getStop()) {
					request.setStop(true);
				}
				return true;
			}
		};
		request.setChatFuture(future);
		thread.start();
		return future;
	}
	
	@Override
	public boolean isNeedParseThinkContent() {
		return false;
	}
}
