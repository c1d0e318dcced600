/*
 * Serves as the base for chat tasks backed by a thing. It takes its name and chat context name
 * from the thing, builds prompts from the thing's Prompt children plus the agent role profile, and
 * forwards prompt lists to onPromptList. It also keeps a data map that is created on first use. A
 * null thing yields a task with no name, no prompts of its own and no events.
 */
package telbedor.lang.ai.agent.chattasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.ChatTask;
import telbedor.lang.ai.agent.ChatTaskExecutor;
import telbedor.lang.ai.agent.prompts.Prompt;
import telbedor.lang.ai.agent.prompts.PromptList;

public abstract class ThingChatTask implements ChatTask{
	String name;
	String chatContextName;
	Thing thing;
	ActionContext actionContext;
	ChatTaskExecutor executor;
	Map<String, Object> dataMap = null;
	
	public ThingChatTask(ChatTaskExecutor executor, Thing thing){
		this.executor = executor;
		this.thing = thing;
		this.actionContext = executor.getActionContext();
		if(thing != null){
			this.name = thing.getMetadata().getName();
			// getChatContextName runs inside the constructor and receives this partly built task
			// as "task".
			this.chatContextName = (String) thing.doAction("getChatContextName", this.actionContext, "task", this);
		}
	}
	
	public void fireOnPromptList(PromptList promptList) {
		if(this.thing != null){
			thing.doAction("onPromptList", this.actionContext, "promptList", promptList, "task", this);
		}
	}
	
	/**
	 * 获得此任务的提示列表
	 */
	public List<Prompt> getPrompts(){
		List<Prompt> prompts = new ArrayList<Prompt>();
		if(this.thing != null){
			// create may return a Prompt or a list; other results and non-Prompt list elements are
			// dropped.
			for(Thing promptThing : thing.getChilds("Prompt")){
				Object obj = promptThing.doAction("create", this.actionContext, "task", this);
				if(obj instanceof Prompt){
					Prompt prompt = (Prompt) obj;
					prompts.add(prompt);
				}else if(obj instanceof List){
					List<Object> list = (List<Object>) obj;
					for(Object object : list){
						if(object instanceof Prompt){
							prompts.add((Prompt) object);
						}
					}
				}
			}
		}
		Agent agent = this.executor.getAgent();
		if(agent != null && agent.getRoleProfile() != null) {
			Object roleProfile = agent.getRoleProfile().getPrompt();
			if(roleProfile != null) {
				// The role profile prompt is appended after the thing's prompts, under the data
				// path "agent_profile", even when the thing is null.
				Prompt prompt = new Prompt(roleProfile, agent.getEditThing(), agent.getAgentThing(), (byte) 0);
				prompt.setDataPath("agent_profile");
				prompts.add(prompt);
			}
		}
		return prompts;
	}
	
	public ChatTaskExecutor getExecutor(){
		return this.executor;
	}
	
	@Override
	public String getChatContextName(){
		// A null or empty context name is reported as "none".
		if(this.chatContextName == null || this.chatContextName.isEmpty()){
			return "none";
		}
		return this.chatContextName;
	}
	
	public void setData(String key, Object value){
		// The map is created on the first set, so getData returns null before any data is stored.
		if(this.dataMap == null){
			this.dataMap = new HashMap<String, Object>();
		}
		this.dataMap.put(key, value);
	}
	
	public Object getData(String key){
		return this.dataMap != null ? this.dataMap.get(key) : null;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ActionContext getActionContext() {
		return actionContext;
	}

	@Override
	public Thing getThing() {
		return thing;
	}
}
