package telbedor.lang.ai.agent.feeders;

import org.xmeta.Thing;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.AgentTaskFeeder;
import telbedor.lang.ai.agent.ChatContext;
import telbedor.lang.ai.chat.ChatMessage;

/**
 * Feeds a JsonKnowledgeBase to its agent once: the one item queued is the knowledge base, whose
 * toChatMessage text becomes a system message of the agent's default chat context.
 */
public class JsonKnowledgeFeeder extends AgentTaskFeeder {
	Thing jsonKnowledge;
	
	public JsonKnowledgeFeeder(Thing jsonKnowledgeBase) {
		this.jsonKnowledge = jsonKnowledgeBase;
		addFeedItem(jsonKnowledgeBase, null, null, null);
	}
	
	public Thing getJsonKnowledge() {
		return jsonKnowledge;
	}

	@Override
	public void feed(Agent agent) {
		if(getItems().isEmpty()) {
			return;
		}
		removeItem(getItems().get(0));
		ChatMessage message = (ChatMessage) jsonKnowledge.doAction("toChatMessage", agent.getActionContext());
		if(message != null) {
			agent.addChatContext(ChatContext.DEFAULT, ChatMessage.ROLE_SYSTEM, message.getContent());
		}
	}
}
