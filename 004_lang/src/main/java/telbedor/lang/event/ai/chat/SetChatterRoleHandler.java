/*
 * Rewrites the system message of a ChatHandler, found through the chatter attribute, from the
 * event's text and a configured prompt. Event text comes from a String, a ChatRequest's response
 * or a ChatResponse. The eventTo and promptTo values choose, with the value role, whether each
 * text goes into the message content or into its addition content. Afterwards the event is
 * dispatched under finished with the chatter; with no chatter it goes out under noChatter.
 */
package telbedor.lang.event.ai.chat;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.event.AbstractThingEventHandler;
import telbedor.lang.event.Event;
import telbedor.lang.executor.Executor;
import telbedor.lang.util.UtilData;

/**
 * 设置聊天陪护的身份
 *
 */
public class SetChatterRoleHandler extends AbstractThingEventHandler{
	private static final String TAG = SetChatterRoleHandler.class.getName();

	public SetChatterRoleHandler(Thing thing, ActionContext actionContext) {
		super(thing, actionContext);
	}

	@Override
	public void handleEvent(Event event) {
		String eventTo = (String) thing.doAction("getEventTo", actionContext);
		String promptTo = (String) thing.doAction("getPromptTo", actionContext);
		String prompt = (String) thing.doAction("getPrompt", actionContext);
		ChatHandler chatter = (ChatHandler) thing.doAction("getChatter", actionContext);
		if(chatter == null) {
			if(dispatchEvent(event, "noChatter", null)) {
				
			}else {
				Executor.warn(TAG, "Can not set role, chatter is null, thing=" + thing.getMetadata().getPath());
			}
		}else {
			// Clearing empties only the conversation history; the prompts, including the system
			// message, stay.
			if(UtilData.isTrue(thing.doAction("isClearMessages", actionContext))) {
				chatter.messages.clear();
			}
			// Created and placed first in the chatter's prompts if none exists, so every later
			// request built from plain event data carries it.
			ChatMessage message = chatter.getSystemChatMessage();
			
			String eventText = null;
			if(event.getData() instanceof String) {
				eventText = (String) event.getData();
			}else if(event.getData() instanceof ChatRequest) {
				eventText = ((ChatRequest)event.getData()).getResponse().getContent();
			}else if(event.getData() instanceof ChatResponse) {
				eventText = ((ChatResponse)event.getData()).getContent();
			}
			if(eventText != null) {
				// The value role replaces the content; any other value, null included, sets the
				// addition content instead.
				if("role".equals(eventTo)) {
					message.setContent(eventText);
				}else {
					message.setAdditionContent(eventText);
				}
			}
			
			if(prompt != null) {
				// Applied after the event text, so with both targets set to role the content
				// becomes the event text, a newline, then the prompt.
				if("role".equals(promptTo)) {
					if(message.getContent() != null) {
						message.setContent(message.getContent() + "\n" + prompt);
					}else {
						message.setContent(prompt);
					}
				}else {
					message.setAdditionContent(prompt);
				}
			}
			dispatchEvent(event, "finished", chatter);
		}
	}
	
	/**
	 * 属性chatter是ChatHandler事物的路径，返回它的处理器，没有设置时返回null。
	 */
	public static ChatHandler getChatter(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		// An empty path is treated like a missing one; the found thing's handler comes from
		// getHandler and is cast to ChatHandler.
		String path = self.getString("chatter");
		Thing chatterThing = path == null || path.isEmpty() ? null : World.getInstance().getThing(path);
		return chatterThing == null ? null : (ChatHandler) getHandler(chatterThing, actionContext);
	}
	
	public static SetChatterRoleHandler create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		SetChatterRoleHandler handler = new SetChatterRoleHandler(self, actionContext);
		// Stored in g() keyed by the thing's name, as in the other create actions.
		actionContext.g().put(self.getMetadata().getName(), handler);
		return handler;
	}	
}
