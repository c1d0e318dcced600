/*
 * Forwards each chat service event to the same-named action on a Thing, passing the stored action
 * context and the event's objects as named parameters. Before result and error events are
 * forwarded, the originating request is attached to the response or error if it has none, so the
 * thing's actions can always reach it.
 */
package telbedor.lang.ai.chat;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class ThingChatListener implements ChatListener {
	Thing thing;
	ActionContext actionContext;
	public ThingChatListener(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
	}

	@Override
	public void onResult(ChatService chatService, ChatRequest request, ChatResponse response) {
		// Only a missing request is filled in; a request already set on the response is kept.
		if (response.getRequest() == null) {
			response.setRequest(request);
		}
		thing.doAction("onResult", actionContext, "chatService", chatService, "request", request, "response", response);
	}

	@Override
	public void onStreamResult(ChatService chatService, ChatRequest request, ChatResponse response, boolean end) {
		if (response.getRequest() == null) {
			response.setRequest(request);
		}
		thing.doAction("onStreamResult", actionContext, "chatService", chatService, "request", request, "response", response, "end", end);
	}

	@Override
	public void onStreamRequestFinished(ChatService chatService, ChatRequest request) {
		thing.doAction("onStreamRequestFinished", actionContext, "chatService", chatService, "request", request);
	}

	@Override
	public void onException(ChatService chatService, ChatRequest request, Exception e) {
		thing.doAction("onException", actionContext, "chatService", chatService, "request", request, "e", e);
	}

	@Override
	public void onError(ChatService chatService, ChatRequest request, ChatResponseError error) {
		if (error.getRequest() == null) {
			error.setRequest(request);
		}
		// The error's id and message are passed as separate parameters, alongside the whole error
		// object.
		thing.doAction("onError", actionContext, "chatService", chatService, "request", request, "errorId", error.getId(), "errorMsg", error.getMessage(), "error", error);
	}

	@Override
	public boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response) {
		// The action must return a Boolean: a null result fails on unboxing and any other type
		// fails the cast.
		return (boolean) thing.doAction("onToolCalls", actionContext, "chatService", chatService, "request", request, "response", response);
	}

	@Override
	public String getName() {
		return thing.getMetadata().getName();
	}

	/**
	 * Tool execution events are not passed on to the thing.
	 */
	@Override
	public void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response,
			ToolCall toolCall, ChatMessage toolMessage) {
	}

}
