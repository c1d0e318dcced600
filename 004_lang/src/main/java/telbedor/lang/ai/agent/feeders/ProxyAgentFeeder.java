package telbedor.lang.ai.agent.feeders;

import java.util.HashMap;
import java.util.Map;

import org.xmeta.Thing;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.AgentFeeder;

/**
 * Feeds the agent of a proxied thing from the ProxyAgent node that stands for it in another
 * agent's tree: each change of the source is one feed, which hands the node's requirement to the
 * proxied thing and flags it for generation.
 */
public class ProxyAgentFeeder implements AgentFeeder {
	Thing proxyThing;
	Agent agent;
	Agent sourceAgent;
	int remainingFeedCount = 0;
	final Map<String, Object> data = new HashMap<String, Object>();
	
	public ProxyAgentFeeder(Thing proxyThing, Agent targetAgent, Agent sourceAgent) {
		this.proxyThing = proxyThing;
		this.agent = targetAgent;
		this.sourceAgent = sourceAgent;
	}
	
	public Thing getThing() {
		return proxyThing;
	}
	
	/**
	 * 源节点已改变，投喂一次并让目标Agent检查投喂
	 */
	public void sourceChanged() {
		synchronized(this) {
			remainingFeedCount++;
		}
		agent.checkFeed();
	}

	@Override
	public void feed(Agent agent) {
		synchronized(this) {
			if(remainingFeedCount <= 0) {
				return;
			}
			remainingFeedCount--;
		}
		Thing editThing = agent.getEditThing();
		String requirement = proxyThing.getStringBlankAsNull("ai_promptRequirement");
		if(requirement != null) {
			editThing.put("ai_promptRequirement", requirement);
		}
		editThing.put("ai_needGenerate", "true");
		editThing.save();
	}

	@Override
	public synchronized int getRemainingFeedCount() {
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
