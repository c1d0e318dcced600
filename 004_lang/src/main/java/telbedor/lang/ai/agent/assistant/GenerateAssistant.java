/*
 * Handles the model's generated content for the thing being edited. It puts the current request id
 * into the content and passes the content to that thing's ai_onResult action. It then notifies the
 * agent's listeners, saves the thing and asks the agent to process it again. setEditThing must be
 * called before a reply arrives. The last request and requirement are kept for callers that repeat
 * a generation.
 */
package telbedor.lang.ai.agent.assistant;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.AgentListener;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;

/**
 * Generate内容的助手
 */
public class GenerateAssistant extends AbstractChatAssistant {
	ChatRequest lastChatRequest;
	String lastRequirement;
	
	public GenerateAssistant(Agent agent, Thing thing, ActionContext actionContext) {
		super(agent, thing, actionContext);
	}

	void doUpdate(ChatRequest request, ChatResponse response, String content) {
		Thing editThing = getEditThing();
		
		// Each "{{=requestId=}}" placeholder in the content is replaced with this assistant's
		// current request id, so the id can be embedded in the result.
		content = content.replace("{{=requestId=}}", String.valueOf( getRequestId()));
		
		editThing.doAction("ai_onResult", actionContext, "agent", this, "thing", editThing, "response", response, "content", content);
		
		for (AgentListener listener : agent.getListeners()) {
			listener.onUpdated(agent, editThing, response, content);
		}
		
		// Saved after the handler and listeners have run, so their changes to the thing are saved
		// too.
		editThing.save();
		agent.ai_execute(editThing, true);
	}

	@Override
	public void doUpdate(ChatRequest request, ChatResponse response) {
		doUpdate(request, response, response.getContent());
	}

	@Override
	public void doUpdate(String content) {
		// Plain content has no response, so ai_onResult and the listeners receive null for it. The
		// stored lastChatRequest stands in as the request.
		doUpdate(lastChatRequest, null, content);
	}

	@Override
	public String getChatContextName() {
		return "";
	}

	public ChatRequest getLastChatRequest() {
		return lastChatRequest;
	}

	public void setLastChatRequest(ChatRequest lastChatRequest) {
		this.lastChatRequest = lastChatRequest;
	}

	public String getLastRequirement() {
		return lastRequirement;
	}

	public void setLastRequirement(String lastRequirement) {
		this.lastRequirement = lastRequirement;
	}
	
}
