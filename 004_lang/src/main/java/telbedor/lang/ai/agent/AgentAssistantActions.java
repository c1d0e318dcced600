/*
 * Gathers prompts from an assistant thing (self) about a target thing into the PromptList taken
 * from the context. Each part comes from an action run on self: description, format, total
 * requirement and requirement list. A null result is skipped. Any other result becomes a Prompt
 * with a fixed type, weight 100 and a data path, and is added to the list.
 */
package telbedor.lang.ai.agent;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.prompts.Prompt;
import telbedor.lang.ai.agent.prompts.PromptList;

public class AgentAssistantActions {
	public static void getPromptPrompts(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		Thing thing = (Thing) actionContext.getObject("thing");
		PromptList promptList = (PromptList) actionContext.getObject("promptList");
		
		//事物描述
		String prompt = (String) self.doAction("getPrompt", actionContext);
		if(prompt != null){
			Prompt p = new Prompt(prompt, thing, self);
			// Only the description prompt gets the system role. It overwrites only when the
			// overwrite attribute is true, while the format, total requirement and requirement
			// list prompts always overwrite.
			p.role("system");
			p.type((byte) 20);
			p.setDataPath("project.requirement.assistant");
			p.weight(100);
			
			if(self.getBoolean("overwrite")) {
				p.overwrite(true);
			}
			promptList.addPrompt(p);
		}
		
		//事物期望的输出格式
		String format = (String) self.doAction("getFormat", actionContext);
		if(format != null){
			Prompt p = new Prompt(format, thing, self);
			p.type((byte) 60);
			p.weight(100);
			p.overwrite(true);//主动覆盖
			p.setDataPath("current_task.output.assistant_format");
			promptList.addPrompt(p);
		}
		
		//总需求
		if(self.getBoolean("overwriteRequirement")) {
			String requirement = (String) self.doAction("getRequirement", actionContext);
			if(requirement != null){
				Prompt p = new Prompt(requirement, thing, self);
				p.type((byte) 20);
				p.prompt(requirement);
				p.weight(100);
				p.setDataPath("project.requirement.assistant_req");
				p.overwrite(true);//主动覆盖
				promptList.addPrompt(p);
			}
		}
		
		//需求列表，相关的需求文档信息
		String requirementList = (String) self.doAction("getRequirementList", actionContext);
		if(requirementList != null){
			Prompt p = new Prompt(requirementList, thing, self);
			p.type((byte) 10);
			p.prompt(requirementList);
			p.weight(100);
			p.setDataPath("project.requirement.assistant_req_list");
			p.overwrite(true);//主动覆盖
			promptList.addPrompt(p);
		}
	}
}
