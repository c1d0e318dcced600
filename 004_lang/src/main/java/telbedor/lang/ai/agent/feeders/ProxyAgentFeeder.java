package telbedor.lang.ai.agent.feeders;

import java.util.HashMap;
import java.util.Map;

import org.xmeta.Thing;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.AgentTaskFeeder;

/**
 * Feeds the agent of a proxied thing from the ProxyAgent node that stands for it in another
 * agent's tree: each change of the source queues one feed, which hands the node's requirement to
 * the proxied thing and flags it for generation with its own generate type.
 */
public class ProxyAgentFeeder extends AgentTaskFeeder {
	Thing proxyThing;
	
	public ProxyAgentFeeder(Thing proxyThing, Agent targetAgent, Agent sourceAgent) {
		this.proxyThing = proxyThing;
		setAgent(targetAgent);
	}
	
	public Thing getThing() {
		return proxyThing;
	}
	
	/**
	 * 源节点已改变，投喂一次并让目标Agent检查投喂
	 */
	public void sourceChanged() {
		Map<String, Object> values = new HashMap<String, Object>();
		String requirement = proxyThing.getStringBlankAsNull("ai_promptRequirement");
		if(requirement != null) {
			values.put("ai_promptRequirement", requirement);
		}
		addFeedItem(proxyThing, getAgent().getEditThing().getString("ai_generateType"), null, values);
		getAgent().checkFeed();
	}
}
