package telbedor.lang.ai.agent.feeders;

import java.util.HashMap;
import java.util.Map;

import org.xmeta.Thing;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.AgentFeeder;
import telbedor.lang.ai.agent.ChatContext;
import telbedor.lang.ai.chat.ChatMessage;

/**
 * Feeds a JsonKnowledgeBase to its agent once: its toChatMessage text becomes a system message of
 * the agent's default chat context.
 */
public class JsonKnowledgeFeeder implements AgentFeeder {
	Thing jsonKnowledge;
	Agent agent;
	int remainingFeedCount = 1;
	final Map<String, Object> data = new HashMap<String, Object>();
	
	public JsonKnowledgeFeeder(Thing jsonKnowledgeBase) {
		this.jsonKnowledge = jsonKnowledgeBase;
	}
	
	public Thing getJsonKnowledge() {
		return jsonKnowledge;
	}

	@Override
	public void feed(Agent agent) {
		if(remainingFeedCount <= 0) {
			return;
		}
		remainingFeedCount--;
		ChatMessage message = (ChatMessage) jsonKnowledge.doAction("toChatMessage", agent.getActionContext());
		if(message != null) {
			agent.addChatContext(ChatContext.DEFAULT, ChatMessage.ROLE_SYSTEM, message.getContent());
		}
	}

	@Override
	public int getRemainingFeedCount() {
		return remainingFeedCount;
	}

	@Override
	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	@Override
	public Agent getAgent() {
		return agent;
	}

	@Override
	public Object getData(String key) {
		return data.get(key);
	}

	@Override
	public void putData(String key, Object value) {
		data.put(key, value);
	}

	@Override
	public String[] getDataKeys() {
		return data.keySet().toArray(new String[0]);
	}
}
