package telbedor.lang.ai.app;

import org.xmeta.Thing;
import org.xmeta.World;

/**
 * The ChatAgent of any other thing: the thing is edited, and the conversation is kept in its own
 * ChatSession in _local (see getOrCreateChatSession).
 */
public class ChatEditThingAgent extends ChatAgent {
	Thing sessionThing;
	
	public ChatEditThingAgent(Thing thing) {
		super(thing);
	}

	@Override
	public Thing getEditThing() {
		return thing;
	}

	@Override
	public synchronized Thing getSessionThing() {
		if(sessionThing == null) {
			sessionThing = getOrCreateChatSession(thing, actionContext);
		}
		return sessionThing;
	}

	@Override
	public String getDefaultSystemPrompt() {
		return "你是" + thing.getMetadata().getLabel() + "的AI助手，请根据用户的请求回答，需要时使用提供的工具。";
	}

	@Override
	Thing getDefaultTools() {
		return World.getInstance().getThing("telbedor.swt.xwidgets.prototypes.AIChatAppDefaultTools");
	}
}
