package telbedor.lang.ai.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import com.fasterxml.jackson.core.JsonProcessingException;

import telbedor.lang.ai.agent.assistant.PromptAssistant;
import telbedor.lang.ai.agent.chattasks.ThingChatTask;
import telbedor.lang.ai.agent.prompts.Prompt;
import telbedor.lang.ai.agent.prompts.PromptList;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;

/**
 * Runs the chat tasks of an executor thing (a ChatTaskExecutor whose children are chat task
 * things) in turn on one edit thing. A task asks the model with the prompts of the thing, of the
 * task and of the prompt assistant, and its thing's update action applies the reply; update
 * returning false means the task goes on by itself (executeNext). When all are done the thing is
 * generated and the agent goes on (Agent.ai_execute).
 * 
 * The executor is the ChatAssistant of its requests, so replies and JSON corrections come back to
 * it. An executor of one prepared request (the consistency of a thing) hands control back to the
 * agent when executed again after its request.
 */
public class ChatTaskExecutor implements ChatAssistant {
	/** Corrections of a reply that update could not parse, before giving up. */
	private static final int MAX_CORRECT = 2;
	
	Agent agent;
	Thing editThing;
	Thing executorThing;
	ActionContext actionContext;
	List<ChatTask> tasks = new ArrayList<ChatTask>();
	int index = 0;
	boolean started = false;
	int correctCount = 0;
	ChatRequest request;
	boolean requested = false;
	long requestId;
	Map<String, Object> dataMap = new HashMap<String, Object>();
	
	public ChatTaskExecutor(Agent agent, Thing editThing, Thing executorThing) {
		this.agent = agent;
		this.editThing = editThing;
		this.executorThing = executorThing;
		this.actionContext = agent.getActionContext();
		for(Thing taskThing : executorThing.getChilds()) {
			Object task = taskThing.doAction("create", actionContext, "executor", this, "editThing", editThing, "agent", agent);
			if(task instanceof ChatTask) {
				tasks.add((ChatTask) task);
			}
		}
	}
	
	public ChatTaskExecutor(Agent agent, Thing editThing, ChatRequest request) {
		this.agent = agent;
		this.editThing = editThing;
		this.actionContext = agent.getActionContext();
		this.request = request;
	}
	
	public ActionContext getActionContext() {
		return actionContext;
	}
	
	public Agent getAgent() {
		return agent;
	}
	
	public Thing getEditThing() {
		return editThing;
	}
	
	public void setData(String key, Object value) {
		dataMap.put(key, value);
	}
	
	public void execute() {
		if(request != null) {
			if(!requested) {
				requested = true;
				agent.request(this, request, null);
			}else {
				agent.setChatTaskExecutor(null);
				agent.execute();
			}
			return;
		}
		
		if(!started) {
			started = true;
			for(AgentListener listener : agent.getListeners()) {
				listener.onStartExecutor(agent, this);
			}
		}
		if(index >= tasks.size()) {
			agent.ai_execute(editThing, true);
			return;
		}
		
		ChatTask task = tasks.get(index);
		for(AgentListener listener : agent.getListeners()) {
			listener.onStartChatTask(agent, this, task);
		}
		task.getThing().doAction("execute", actionContext, getVariables(task));
	}
	
	public void executeNext() {
		index++;
		correctCount = 0;
		execute();
	}
	
	/** The variables of the task's actions: the data set by the tasks before and task, executor, agent, editThing. */
	Map<String, Object> getVariables(ChatTask task) {
		Map<String, Object> variables = new HashMap<String, Object>(dataMap);
		variables.put("task", task);
		variables.put("executor", this);
		variables.put("agent", agent);
		variables.put("editThing", editThing);
		return variables;
	}
	
	/**
	 * Asks the model for the task: the system prompt of the thing and of the prompts with role
	 * system (after the agent's role), the messages of the task thing's getMessages, then one user
	 * message of the other prompts. Prompts: the thing's requirement list, its requirement
	 * (ai_editRequirement for an edit), the Prompt children of the task and the prompt assistant's.
	 */
	void request(ChatTask task) throws Exception {
		String generateType = agent.getGenerateType(editThing);
		PromptList promptList = new PromptList();
		Map<String, Object> variables = getVariables(task);
		
		String system = (String) editThing.doAction("ai_getPromptSystem", actionContext, variables);
		if(system != null) {
			Prompt prompt = new Prompt(system, editThing, editThing).role(ChatMessage.ROLE_SYSTEM);
			prompt.setDataPath("project.requirement.system");
			promptList.addPrompt(prompt);
		}
		String requirementList = (String) editThing.doAction("ai_getRequirementList", actionContext, variables);
		if(requirementList != null) {
			Prompt prompt = new Prompt(requirementList, editThing, editThing, (byte) 10);
			prompt.setDataPath("project.requirement.list");
			promptList.addPrompt(prompt);
		}
		String requirement = "edit".equals(generateType) ? editThing.getStringBlankAsNull("ai_editRequirement")
				: (String) editThing.doAction("ai_getPromptRequirement", actionContext, variables);
		if(requirement != null) {
			Prompt prompt = new Prompt(requirement, editThing, editThing, (byte) 20);
			prompt.setDataPath("current_task.requirement");
			promptList.addPrompt(prompt);
		}
		if(task instanceof ThingChatTask) {
			for(Prompt prompt : ((ThingChatTask) task).getPrompts()) {
				promptList.addPrompt(prompt);
			}
		}
		if(agent instanceof AbstractAgent) {
			PromptAssistant assistant = ((AbstractAgent) agent).getPromptAssistant(((AbstractAgent) agent).getAssistantKey(editThing));
			if(assistant != null) {
				assistant.getPrompts(generateType, editThing, promptList);
			}
		}
		if(task instanceof ThingChatTask) {
			((ThingChatTask) task).fireOnPromptList(promptList);
		}
		
		ChatRequest chatRequest = new ChatRequest();
		List<ChatMessage> promptMessages = promptList.toMessages();
		String role = agent.getRole();
		if(!promptMessages.isEmpty() && promptMessages.get(0).isSystemMessage()) {
			ChatMessage systemMessage = promptMessages.remove(0);
			chatRequest.addMessage(ChatMessage.newSystemMessage(role != null ? role + "\n\n" + systemMessage.getContent() : systemMessage.getContent()));
		}else if(role != null) {
			chatRequest.addMessage(ChatMessage.newSystemMessage(role));
		}
		Object messages = task.getThing().doAction("getMessages", actionContext, variables);
		if(messages instanceof List) {
			for(Object message : (List<?>) messages) {
				chatRequest.addMessage((ChatMessage) message);
			}
		}
		for(ChatMessage message : promptMessages) {
			chatRequest.addMessage(message);
		}
		chatRequest.setSource(this);
		agent.request(this, chatRequest, null);
	}

	@Override
	public void doUpdate(ChatRequest chatRequest, ChatResponse chatResponse) {
		doUpdate(chatResponse.getContent());
	}

	/**
	 * Applies the reply with the task thing's update action. A reply it cannot parse as JSON is
	 * sent back to the model for correction (Agent.correctJSON), which returns here.
	 */
	@Override
	public void doUpdate(String content) {
		ChatTask task = tasks.get(index);
		Map<String, Object> variables = getVariables(task);
		variables.put("content", content);
		Object result;
		try {
			result = task.getThing().doAction("update", actionContext, variables);
		}catch(RuntimeException e) {
			Throwable cause = e;
			while(cause != null && !(cause instanceof JsonProcessingException)) {
				cause = cause.getCause();
			}
			if(cause != null && correctCount < MAX_CORRECT) {
				correctCount++;
				agent.correctJSON(this, content, ((JsonProcessingException) cause).getOriginalMessage());
				return;
			}
			throw e;
		}
		agent.fireThingUpdated(editThing);
		if(!Boolean.FALSE.equals(result)) {
			executeNext();
		}
	}

	@Override
	public Thing getThing() {
		return executorThing;
	}

	@Override
	public String getLabel() {
		return executorThing != null ? executorThing.getMetadata().getLabel() : editThing.getMetadata().getLabel();
	}

	@Override
	public String getChatContextName() {
		return request == null && index < tasks.size() ? tasks.get(index).getChatContextName() : null;
	}

	@Override
	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	@Override
	public long getRequestId() {
		return requestId;
	}
	
	/**
	 * The create action of a chat task thing: the task of the thing in the executor.
	 */
	public static Object createChatTask(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		ChatTaskExecutor executor = (ChatTaskExecutor) actionContext.getObject("executor");
		return new ThingChatTask(executor, self) {};
	}
	
	/**
	 * The execute action of a chat task thing: asks the model for the task.
	 */
	public static void requestTask(ActionContext actionContext) throws Exception {
		ChatTaskExecutor executor = (ChatTaskExecutor) actionContext.getObject("executor");
		executor.request((ChatTask) actionContext.getObject("task"));
	}
}
