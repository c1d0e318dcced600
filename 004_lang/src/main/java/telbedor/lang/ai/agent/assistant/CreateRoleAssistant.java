/*
 * Uses the model's reply as the agent's role and then restarts the agent. A reply given as a
 * response is reduced to its text first.
 */
package telbedor.lang.ai.agent.assistant;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;

public class CreateRoleAssistant extends AbstractChatAssistant {

	public CreateRoleAssistant(Agent agent, Thing thing, ActionContext actionContext) {
		super(agent, thing, actionContext);
	}

	@Override
	public void doUpdate(ChatRequest request, ChatResponse response) {
		doUpdate(response.getContent());
	}

	@Override
	public void doUpdate(String content) {
		agent.setRole(content);
		// The role must be set before execute so that the run uses the new role.
		agent.execute();
	}

	@Override
	public String getChatContextName() {
		return null;
	}

}
