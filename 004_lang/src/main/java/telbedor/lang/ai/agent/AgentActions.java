/*
 * Static actions run through an ActionContext. One builds the requirement text for a prompt and
 * the other stores a model result on a thing.
 */
package telbedor.lang.ai.agent;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.assistant.PromptAssistant;

public class AgentActions {

	/**
	 * Reads agent, self and assistant from the context. For the edit thing itself it returns an
	 * empty string. For other things it first adds the root's total requirement in a fenced text
	 * block. It adds the agent's requirement list only when the current thing has a requirement of
	 * its own.
	 */
	public static String ai_getRequirementList(ActionContext actionContext){
		StringBuilder userBuilder = new StringBuilder();
		
		Agent agent = (Agent) actionContext.getObject("agent");
		Thing currentThing = (Thing) actionContext.getObject("self");
		PromptAssistant assistant = (PromptAssistant) actionContext.getObject("assistant");
		
		if(currentThing != agent.getEditThing()){
			String totalRequirement = (String) currentThing.getRoot().doAction("ai_getPromptRequirement", actionContext);
			if(totalRequirement != null) {
				userBuilder.append("## 总需求如下：\n```text\n").append(totalRequirement).append("\n```\n");
			}
			
			String requirement = (String) currentThing.doAction("ai_getPromptRequirement", actionContext);
			if(requirement != null) {
				//如果尝试完善的事物本身有需求，就再给它附加上父级的需求列表
				String requirementList = agent.getRequirementList(assistant, currentThing, 6, 3, true);
				if(requirementList != null){
					userBuilder.append(requirementList);
				}
			}
		}
		
		return userBuilder.toString();
	}

	/** The default ai_onResult: the model's content becomes the thing's content, read back by ai_getContent. */
	public static void ai_onResult(ActionContext actionContext){
		Thing thing = (Thing) actionContext.getObject("thing");
		thing.set("content", actionContext.getObject("content"));
	}
}
