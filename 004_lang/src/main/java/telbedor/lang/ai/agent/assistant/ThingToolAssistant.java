/*
 * Passes the thing being edited and the agent to the execute action of a configuration thing,
 * which makes the changes with tools.
 */
package telbedor.lang.ai.agent.assistant;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.Agent;

/**
 * 使用工具修改实体
 */
public class ThingToolAssistant {
	Agent agent;
	Thing thing;
	ActionContext actionContext;
	
	public ThingToolAssistant(Agent agent, Thing thing, ActionContext actionContext) {
		this.agent = agent;
		this.thing = thing;
		this.actionContext = actionContext;
	}
	
	public void execute(Thing editThing) {
		thing.doAction("execute", actionContext, "thing", editThing, "agent", agent);
	}
}
