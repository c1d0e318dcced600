/*
 * Links a proxy node to another thing, its proxy thing, so that thing's agent is fed from the
 * node. ai_execute finds or creates the proxy thing through getProxyThing, finds or registers a
 * ProxyAgentFeeder for this node on that thing's agent, and signals it with sourceChanged.
 */
package telbedor.lang.ai.agent;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.feeders.ProxyAgentFeeder;

public class ProxyAgent {
	public static boolean ai_execute(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Agent agent = (Agent) actionContext.getObject("agent");
		Thing thing = (Thing) self.doAction("getProxyThing", actionContext);
		// Without a proxy thing nothing is fed, yet true is still returned.
		if(thing != null) {
			Agent thingAgent = AgentManager.getAgent(thing);
			ProxyAgentFeeder feeder = null;
			for(AgentFeeder feed : thingAgent.getFeeders()) {
				if(feed instanceof ProxyAgentFeeder) {
					// One feeder per proxy node, found by identity, so repeated runs reuse it.
					if(((ProxyAgentFeeder) feed).getThing() == self) {
						feeder = (ProxyAgentFeeder) feed;
						break;
					}
				}
			}
			if(feeder == null) {
				feeder = new ProxyAgentFeeder(self, thingAgent, agent);
				thingAgent.addFeeder(feeder);
			}
			feeder.sourceChanged();
		}
		return true;
	}
	
	/** 获取代理的Thing，不存在时根据描述者新建并保存 */
	public static Thing getProxyThing(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		
		//如果主thing存在，直接返回
		Thing thing = (Thing) self.doAction("getThing", actionContext);
		if(thing == null) { //没有设置主thing，需要新建一个
			Thing thingDescriptor = (Thing) self.doAction("getThingDescriptor", actionContext);
			Thing assistant = (Thing) self.doAction("getAgentAssistant", actionContext);
			// Without a descriptor no thing is made and null is returned.
			if(thingDescriptor != null) {
				//基于描述者创建并设置name、label、ai_assistant等属性
				String path = self.getRoot().getMetadata().getPath() + ".proxy_agent." + self.getMetadata().getName() + "_" + self.getMetadata().getPath().hashCode();
				thing = new Thing(thingDescriptor);
				thing.put("name", self.getMetadata().getName());
				thing.put("label", self.getMetadata().getLabel());
				if(assistant != null) {
					thing.put("ai_assistant", assistant.getMetadata().getPath());
				}
				thing.saveAs(self.getMetadata().getThingManager().getName(), path);
				// The path goes into the node's 'thing' attribute and the node is saved, so the
				// new thing stays linked to it.
				self.put("thing", path);
				self.save();
			}
		}
		return thing;
	}
}
