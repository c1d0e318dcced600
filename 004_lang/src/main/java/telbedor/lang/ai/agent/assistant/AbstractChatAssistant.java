/*
 * Base for the chat assistants: it holds the owning agent, the configuration thing, the action
 * context, an optional thing being edited and the id of the current request. Subclasses supply the
 * reply handling; the label is read from the configuration thing's metadata.
 */
package telbedor.lang.ai.agent.assistant;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.ChatAssistant;

public abstract class AbstractChatAssistant implements ChatAssistant {
	Thing thing;
	ActionContext actionContext;
	/**
	 * Not set by the constructor, so it stays null until setEditThing is called.
	 */
	Thing editThing;
	Agent agent;
	long requestId;
	
	public AbstractChatAssistant(Agent agent, Thing thing, ActionContext actionContext) {
		this.agent = agent;
		this.thing = thing;
		this.actionContext = actionContext;
	}

	@Override
	public long getRequestId() {
		return requestId;
	}

	@Override
	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	@Override
	public Agent getAgent() {
		return agent;
	}

	@Override
	public ActionContext getActionContext() {
		return actionContext;
	}

	@Override
	public Thing getThing() {
		return thing;
	}

	@Override
	public String getLabel() {
		return thing.getMetadata().getLabel();
	}

	@Override
	public Thing getEditThing() {
		return editThing;
	}

	public void setEditThing(Thing editThing) {
		this.editThing = editThing;
	}
	
}
