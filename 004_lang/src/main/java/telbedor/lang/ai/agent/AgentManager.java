/*
 * Keeps one agent per thing, keyed by the thing's metadata path in a static map and created lazily
 * as a GenerateAgent with a fresh ActionContext. Each AgentEntry pairs the agent with a ThingEntry
 * for its thing, plus a current thing and two status strings. ManagerAgentListener writes these
 * fields as the callbacks arrive. status follows execution (executing, executed, exception,
 * finished), and chatStatus follows the chat (start, finished, chat_error, chat_exception).
 */
package telbedor.lang.ai.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.cache.ThingEntry;

import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;

/**
 * 用来管理Agent对象的管理者，主要是用来在Agent的主动调用
 */
public class AgentManager {
	final static Map<String, AgentEntry> agentMap = new ConcurrentHashMap<String, AgentEntry>();
	
	public static Agent getAgent(Thing thing) {
		// Locking the map makes the lookup and insert one step, so two callers with the same path
		// cannot each create an agent.
		synchronized (agentMap) {
			AgentEntry agentEntry = agentMap.get(thing.getMetadata().getPath());
			if(agentEntry == null) {
				// The same thing is passed for both constructor arguments.
				Agent agent = new GenerateAgent(thing, thing, new ActionContext());
				agentEntry = new AgentEntry(thing, agent);
				agentMap.put(thing.getMetadata().getPath(), agentEntry);
			}
			return agentEntry.agent;
		}
	}
	
	public static List<Agent> getAgentList(){
		// Builds a fresh list, so callers may change it without affecting the map; the order
		// follows the map's key iteration and is not defined.
		List<Agent> agents = new ArrayList<>();
		for(String key : agentMap.keySet()) {
			agents.add(agentMap.get(key).agent);
		}
		return agents;
	}
	
	public static class AgentEntry{
		ThingEntry thingEntry;
		Agent agent;
		Thing currentThing;
		String status;
		String chatStatus;
		
		public AgentEntry(Thing thing, Agent agent) {
			this.thingEntry = new ThingEntry(thing);
			this.agent = agent;
		}
		
		public boolean isRemoved() {
			// An entry counts as removed once its ThingEntry no longer yields a thing.
			return thingEntry.getThing() == null;
		}
		
		public Agent getAgent() {
			return agent;
		}
		
		public Thing getThing() {
			return thingEntry.getThing();
		}
	}
	
	/**
	 * Every gating callback returns true, so execution proceeds to onFinished, default tool
	 * handling runs, and automatic update and execution are allowed.
	 */
	static class ManagerAgentListener implements AgentListener{
		AgentEntry agentEntry;
		public ManagerAgentListener(AgentEntry agentEntry) {
			this.agentEntry = agentEntry;
		}
		@Override
		public void onSetCurrentThing(Agent agent, Thing thing) {
			agentEntry.currentThing = thing;
		}
		
		@Override
		public void onChatStart(Agent agent, Thing thing, ChatRequest chatRequest) {
			agentEntry.chatStatus = "start";
		}
		@Override
		public void onExecuting(Agent agent, Thing thing) {
			agentEntry.status = "executing";
		}
		
		@Override
		public boolean onExecuted(Agent agent, Thing thing, Object result) {
			agentEntry.status = "executed";
			return true;
		}
		@Override
		public void onChatFinished(Agent agent, Thing thing, ChatResponse response) {
			agentEntry.chatStatus = "finished";
		}
		
		@Override
		public void onChatStreamResult(Agent agent, Thing thing, ChatResponse response) {
			
		}
		@Override
		public boolean onToolCalls(Agent agent, ChatRequest chatRequest, ChatResponse response) {
			return true;
		}
		@Override
		public void onChatError(Agent agent, Thing thing, ChatResponseError chatResponseError) {
			agentEntry.chatStatus = "chat_error";
		}
		@Override
		public void onChatException(Agent agent, Thing thing, Throwable throwable) {
			agentEntry.chatStatus = "chat_exception";
		}
		
		@Override
		public void onException(Agent agent, Throwable throwable) {
			agentEntry.status = "exception";
		}
		@Override
		public void onFinished(Agent agent) {
			agentEntry.status = "finished";
		}
		@Override
		public void onSystemContent(Agent agent, String content) {
			
		}
		@Override
		public boolean beforeAutoUpdate(Agent agent, Thing thing, ChatResponse response) {
			return true;
		}
		@Override
		public boolean beforeAutoExecute(Agent agent, Thing thing) {
			return true;
		}
		@Override
		public void onUpdated(Agent agent, Thing thing, ChatResponse response, String updateType) {
			
		}
	}
}
