package telbedor.lang.ai.app;

import org.xmeta.Thing;
import org.xmeta.World;

/**
 * The ChatAgent of a ChatSession thing: the session is both the edit thing and the session.
 */
public class ChatSessionAgent extends ChatAgent {
	public ChatSessionAgent(Thing chatSession) {
		super(chatSession);
	}

	@Override
	public Thing getEditThing() {
		return thing;
	}

	@Override
	public Thing getSessionThing() {
		return thing;
	}

	@Override
	public String getDefaultSystemPrompt() {
		return "你是一个AI助手，请根据用户的请求回答，需要时使用提供的工具。";
	}

	@Override
	Thing getDefaultTools() {
		return World.getInstance().getThing("telbedor.swt.xwidgets.prototypes.AIChatAppDefaultTools");
	}
}
