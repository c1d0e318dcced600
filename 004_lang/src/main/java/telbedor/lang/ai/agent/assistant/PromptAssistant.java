/*
 * Wraps a prompt configuration thing: it reads thingName, scene, overwrite flags and a chat
 * context name from that thing. Prompts, requirements, format and execution are passed to actions
 * defined on that thing. Replies are handled in a fixed order. The content goes either to the
 * configuration's doUpdate action, when its update flag is set, or to the edited thing's
 * ai_onResult. Then the "create" execute action runs, listeners are notified, and the edited thing
 * is saved and handed back to the agent. setEditThing must be called before a reply arrives.
 */
package telbedor.lang.ai.agent.assistant;

import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.AbstractAgent;
import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.AgentListener;
import telbedor.lang.ai.agent.prompts.Prompt;
import telbedor.lang.ai.agent.prompts.PromptList;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;

public class PromptAssistant extends AbstractChatAssistant {
	String thingName;
	String scene;
	String key;
	String contextName;
	boolean overwrite = false;
	boolean valid = false;
	boolean overwriteRequirement = false;
	String lastRequest;
	ChatRequest lastChatRequest;
	ChatResponse lastChatResponse;
	
	public PromptAssistant(Agent agent, Thing thing, ActionContext actionContext) {
		super(agent, thing, actionContext);
		
		thingName = thing.getStringBlankAsNull("thingName");
		scene = thing.getStringBlankAsNull("scene");
		// For example, thingName "Form" with scene "edit" gives the key "Form_edit"; with no scene
		// the key is "Form".
		key = scene != null ? thingName + "_" + scene : thingName;
		overwrite = thing.getBoolean("overwrite");
		overwriteRequirement = thing.getBoolean("overwriteRequirement");
		// Valid only when thingName is set and the agent has no prompt assistant under this key
		// yet. The cast requires an AbstractAgent.
		valid = thingName != null && ((AbstractAgent) agent).getPromptAssistant(key) == null;
		contextName = thing.getString("contextName");
	}

	public List<Prompt> getPrompts(String generateType, Thing editThing, PromptList promptList) {
		return (List<Prompt>) thing.doAction("getPrompts", actionContext, "generateType", generateType, "thing", editThing, "assistant", this, "promptList", promptList);
	}
	
	/**
	 * Builds a new instance from the same thing, so the settings are read again. The request id
	 * and edit thing are left unset, and changes made with setOverwrite are not carried over.
	 */
	public PromptAssistant copy() {
		return new PromptAssistant(agent, thing, actionContext);
	}
	
	/**
	 * Read from the thing on every call rather than cached, unlike overwrite.
	 */
	public boolean isUpdate() {
		return thing.getBoolean("update");
	}
	
	public String getRequirement(Thing editThing) {
		return getRequirement(editThing, null);
	}
	
	public String getRequirement(Thing editThing, Thing currentThing) {
		return (String) thing.doAction("getRequirement", actionContext, "assistant", this, "thing", editThing, "currentThing", currentThing);
	}
	
	public String getRequirementList(Thing editThing) {
		return (String) thing.doAction("getRequirementList", actionContext, "assistant", this, "thing", editThing);
	}
	
	public boolean isOverwriteRequirement() {
		return overwriteRequirement;
	}

	/**
	 * Puts in the request id and runs the configuration thing's doUpdate action.
	 */
	public void doUpdate(Thing editThing, ChatResponse chatResponse, String content) {
		content = content.replace("{{=requestId=}}", String.valueOf( getRequestId()));
		
		thing.doAction("doUpdate", actionContext, "thing", editThing, "response", chatResponse, "content", content);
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
	
	public void execute(Thing editThing, String generateType) {
		thing.doAction("execute", actionContext, "agent", agent, "thing", editThing, "generateType", generateType);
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

	/**
	 * The placeholder is replaced before either branch. In the update branch the second
	 * replacement in the public doUpdate finds nothing left to change.
	 */
	void doUpdate(Thing editThing, ChatRequest request, ChatResponse response, String content) {
		content = content.replace("{{=requestId=}}", String.valueOf( getRequestId()));
		if (isUpdate()) {
			doUpdate(editThing, response, content);
		}else {
			editThing.doAction("ai_onResult", actionContext, "agent", this, "thing", editThing, "response", response, "content", content);
		}
		// Runs the configuration's execute action with generateType "create" after the result is
		// applied, and before listeners are notified and the thing is saved.
		execute(editThing, "create");
		for (AgentListener listener : agent.getListeners()) {
			listener.onUpdated(agent, editThing, response, content);
		}
		
		editThing.save();
		agent.ai_execute(editThing, true);
	}
	
	@Override
	public void doUpdate(ChatRequest request, ChatResponse response) {
		doUpdate(getEditThing(), request, response, response.getContent());
	}

	@Override
	public void doUpdate(String content) {
		// Plain content carries no request or response, so the handlers and listeners receive null
		// for both.
		doUpdate(getEditThing(), null, null, content);
	}

	@Override
	public String getChatContextName() {
		return contextName;
	}

}
