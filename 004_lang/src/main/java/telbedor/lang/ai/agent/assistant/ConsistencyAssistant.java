/*
 * Wraps a consistency configuration thing and forwards format, prompt and execute requests to
 * actions defined on that thing, passing along the thing being edited. On construction it reads
 * thingName, scene and overwrite. From these it builds a lookup key and decides whether this entry
 * is valid for registration.
 */
package telbedor.lang.ai.agent.assistant;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.AbstractAgent;
import telbedor.lang.ai.agent.Agent;

public class ConsistencyAssistant {
	Agent agent;
	Thing thing;
	ActionContext actionContext;
	String thingName;
	String scene;
	String key;
	boolean overwrite = false;
	boolean valid = false;
	
	public ConsistencyAssistant(Agent agent, Thing thing, ActionContext actionContext) {
		this.agent = agent;
		this.thing = thing;
		this.actionContext = actionContext;
		
		thingName = thing.getStringBlankAsNull("thingName");
		scene = thing.getStringBlankAsNull("scene");
		// For example, thingName "Form" with scene "edit" gives the key "Form_edit"; with no scene
		// the key is just "Form".
		key = scene != null ? thingName + "_" + scene : thingName;
		overwrite = thing.getBoolean("overwrite");
		// Valid only when thingName is set and the agent has no consistency assistant under the
		// same key yet, so the first one registered wins. The cast requires the agent to be an
		// AbstractAgent.
		valid =  thingName != null && ((AbstractAgent) agent).getConsistencyAssistant(key) == null;
	}
	
	public String getFormat(Thing editThing) {
		return (String) thing.doAction("getFormat", actionContext, "thing", editThing);
	}
	
	public String getKey() {
		return key;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public void execute(Thing editThing) {
		thing.doAction("execute", actionContext, "agent", agent, "thing", editThing);
	}
	
	public String getPrompt(Thing editThing) {
		return (String) thing.doAction("getPrompt", actionContext, "thing", editThing);
	}

	public String getScene() {
		return scene;
	}

	public String getThingName() {
		return thingName;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}
	
	public Thing getThing() {
		return thing;
	}
}
