/*
 * Turns a chat result carried by an event into plain text: the data may be a ChatRequest, whose
 * response is used, a ChatResponse, or a String taken as it is. When text results it is dispatched
 * under success; otherwise the original data goes out under fail.
 */
package telbedor.lang.event.ai.chat;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.event.AbstractThingEventHandler;
import telbedor.lang.event.Event;

public class ChatResultToString extends AbstractThingEventHandler{

	public ChatResultToString(Thing thing, ActionContext actionContext) {
		super(thing, actionContext);
	}

	@Override
	public void handleEvent(Event event) {
		String content = null;
		boolean hasReasoningContent = (boolean) thing.doAction("hasReasoningContent", actionContext);
		ChatResponse response = null;
		Object data = event.getData();
		if(data instanceof ChatRequest) {
			ChatRequest request = (ChatRequest) event.getData();
			response = request.getResponse();
		}else if(data instanceof ChatResponse) {
			response = (ChatResponse) data;
		}else if(data instanceof String) {
			content = (String) data;
		}
		
		if(response != null) {
			// With hasReasoningContent true the reasoning text comes first and the answer follows
			// on a new line, so "R" and "C" give R, a newline, then C; if either is null the other
			// is used alone, and if both are null the event fails.
			if(hasReasoningContent) {
				content = response.getReasoningContent();
			}

			if(response.getContent() != null) {
				if(content != null) {
					content = content + "\n" + response.getContent();
				}else {
					content = response.getContent();
				}
			}
		}

		//返回内容
		if(content != null) {
			event.addEventData(this, "success", content);
		}else {
			event.addEventData(this, "fail", data);
		}
		this.dispatchEvent(event);
	}
	
	public static ChatResultToString create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		ChatResultToString chatResultToString = new ChatResultToString(self, actionContext);
		// Stores the handler in the context's g() keyed by the thing's name.
		actionContext.g().put(self.getMetadata().getName(), chatResultToString);
		return chatResultToString;
	}	
}
