package telbedor.lang.ai.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmeta.ActionContext;
import org.xmeta.ActionException;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.agent.assistant.ConsistencyAssistant;
import telbedor.lang.ai.agent.assistant.PromptAssistant;
import telbedor.lang.ai.chat.ChatFuture;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ChatServiceUtil;
import telbedor.lang.executor.Executor;
import telbedor.lang.stage.Stage;
import telbedor.lang.util.UtilData;

/**
 * The common part of the agents: chat services and their listener, chat contexts, the assistants
 * of the agent assistant thing (attribute ai_assistant of the edit thing), listeners, feeders and
 * feedback. A subclass walks the edit thing in doExecute and applies replies in doUpdate.
 */
public abstract class AbstractAgent implements Agent {
	private static final String TAG = AbstractAgent.class.getName();
	
	boolean executing;
	ChatTaskExecutor chatTaskExecutor;
	String role;
	boolean autoCreateRole;
	boolean autoCheck;
	boolean autoRetry;
	byte mode = MODE_BREADTH_FIRST;
	Thing editThing;
	Thing agentThing;
	ActionContext actionContext;
	ChatAssistant lastAssistant;
	ChatService defaultChatService;
	boolean success = true;
	Exception exception;
	ChatFuture chatPromise;
	List<AgentListener> agentListenerList = new CopyOnWriteArrayList<AgentListener>();
	ChatListener chatListener;
	Thing agentAssistant;
	Thing chatServiceThing;
	ChatService editThingChatService;
	AgentPreviewer previewer;
	AgentThingSelector agentThingSelector;
	RoleProfile roleProfile;
	AgentKnowledge agentKnowledge;
	String uuid = UUID.randomUUID().toString();
	long lastActiveTime = System.currentTimeMillis();
	AtomicInteger reqId = new AtomicInteger();
	/** The messages of the last request, and the named context it was sent in (null for none). */
	List<ChatMessage> lastChatMessages;
	ChatContext lastChatContext;
	ChatRequest contextRequest;
	/** The request whose reply has been applied, so that a reply is applied once. */
	ChatRequest updatedRequest;
	Map<String, ChatContext> chatContexts = new ConcurrentHashMap<String, ChatContext>();
	Map<String, PromptAssistant> promptAssistants = new ConcurrentHashMap<String, PromptAssistant>();
	Map<String, ConsistencyAssistant> consistencyAssistants = new ConcurrentHashMap<String, ConsistencyAssistant>();
	List<AgentFeeder> feeders = new CopyOnWriteArrayList<AgentFeeder>();
	List<Feedback> feedbackList = new CopyOnWriteArrayList<Feedback>();
	Map<String, Object> dataMap = new ConcurrentHashMap<String, Object>();
	
	public AbstractAgent(Thing agentThing, Thing editThing, ActionContext actionContext) {
		this.agentThing = agentThing;
		this.editThing = editThing;
		this.actionContext = actionContext;
		
		chatListener = new AgentChatListener(this);
		Thing chatServiceThing = ChatServiceUtil.getDefaultChatService();
		if(chatServiceThing != null) {
			defaultChatService = (ChatService) chatServiceThing.doAction("create", actionContext);
			if(defaultChatService != null) {
				defaultChatService.addChatListener(chatListener);
			}
		}
		
		String assistantPath = editThing.getStringBlankAsNull("ai_assistant");
		if(assistantPath != null) {
			setAgentAssistant(World.getInstance().getThing(assistantPath));
		}
	}
	
	/**
	 * Walks the edit thing and starts the next chat. Returns true when a reply is awaited, false
	 * when there is nothing left to do.
	 */
	abstract boolean doExecute();
	
	/** Applies a reply to the thing. */
	public abstract void doUpdate(Thing thing, ChatResponse chatResponse);

	@Override
	public ActionContext getActionContext() {
		return actionContext;
	}

	@Override
	public int getNextReqId() {
		return reqId.incrementAndGet();
	}

	@Override
	public void execute() {
		if(!fireBeforeExecute(editThing)) {
			return;
		}
		executing = true;
		success = true;
		exception = null;
		lastActiveTime = System.currentTimeMillis();
		try {
			if(!doExecute()) {
				fireFinished(success);
			}
		}catch(Exception e) {
			fireException(e);
			fireFinished(false);
		}
	}
	
	/**
	 * Runs the chat task executor `name` of the agent assistant on the thing at `path`.
	 */
	@Override
	public void execute(String name, String path) {
		Thing thing = World.getInstance().getThing(path);
		Thing executorThing = getChatTaskExecutorThing(name);
		if(thing == null || executorThing == null) {
			fireException(new ActionException("Can not execute, thing=" + path + ", executor=" + name));
			return;
		}
		executing = true;
		chatTaskExecutor = createChatTaskExecutor(thing, executorThing);
		chatTaskExecutor.execute();
	}

	@Override
	public Thing getEditThing() {
		return editThing;
	}

	@Override
	public Thing getAgentThing() {
		return agentThing;
	}

	/**
	 * Records the reply in the chat context it was asked in, tells the listeners and applies it;
	 * the reply of a request is applied once.
	 */
	@Override
	public void update(Thing thing, ChatResponse response) {
		lastActiveTime = System.currentTimeMillis();
		ChatRequest request = response.getRequest();
		synchronized(this) {
			if(request != null && request == updatedRequest) {
				return;
			}
			updatedRequest = request;
		}
		if(lastChatContext != null && request == contextRequest) {
			lastChatContext.addResponse(response.getContent(), null);
		}
		for(AgentListener listener : agentListenerList) {
			listener.onChatFinished(this, thing, response);
		}
		try {
			doUpdate(thing, response);
		}catch(Exception e) {
			fireException(e);
			fireFinished(false);
		}
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public long getLastActiveTime() {
		return lastActiveTime;
	}

	@Override
	public String getGenerateType(Thing thing) {
		return (String) thing.doAction("ai_getGenerateType", actionContext);
	}

	/** The chat service of the edit thing when one is set, else the default one. */
	@Override
	public ChatService getChatService() {
		return editThingChatService != null ? editThingChatService : defaultChatService;
	}
	
	/** The chat service set for the edit thing, or null. */
	public ChatService getAssistChatService() {
		return editThingChatService;
	}

	@Override
	public void setChatServiceThing(Thing chatService) {
		this.chatServiceThing = chatService;
		this.editThingChatService = null;
		if(chatService != null) {
			editThingChatService = (ChatService) chatService.doAction("create", actionContext);
			if(editThingChatService != null) {
				editThingChatService.addChatListener(chatListener);
			}
		}
	}

	@Override
	public Thing getChatServiceThing() {
		return chatServiceThing;
	}

	/** The executor of the thing's generate type, or null when the agent assistant has none. */
	@Override
	public ChatTaskExecutor createChatTaskExecutor(Thing thing) {
		Thing executorThing = getChatTaskExecutorThing(thing);
		return executorThing != null ? createChatTaskExecutor(thing, executorThing) : null;
	}

	@Override
	public ChatTaskExecutor createChatTaskExecutor(Thing thing, Thing executorThing) {
		return new ChatTaskExecutor(this, thing, executorThing);
	}

	/**
	 * An executor of one request asking the consistency (the constraints its children must keep)
	 * of the thing; the reply is stored in its ai_consistency by GenerateAgent.doUpdate. The
	 * consistency assistant registered for the thing gives the prompt and format.
	 */
	@Override
	public ChatTaskExecutor createConsistencyTaskExecutor(Thing thing) {
		ChatRequest request = new ChatRequest();
		if(role != null) {
			request.addMessage(ChatMessage.newSystemMessage(role));
		}
		StringBuilder sb = new StringBuilder();
		ConsistencyAssistant assistant = getConsistencyAssistant(getAssistantKey(thing));
		String prompt = assistant != null ? assistant.getPrompt(thing) : null;
		String format = assistant != null ? assistant.getFormat(thing) : null;
		String requirement = (String) thing.doAction("ai_getPromptRequirement", actionContext);
		sb.append(prompt != null ? prompt : "请为下面的节点整理出它的子节点生成时都需要遵守的一致性约束，如命名、风格和共同的设定。");
		sb.append("\n\n节点：").append(thing.getMetadata().getLabel());
		if(requirement != null) {
			sb.append("\n需求：\n").append(requirement);
		}
		StringBuilder consistency = new StringBuilder();
		if(this instanceof GenerateAgent) {
			((GenerateAgent) this).initAllConsistency(consistency, thing.getParent());
		}
		if(consistency.length() > 0) {
			sb.append("\n\n上级的约束：\n").append(consistency);
		}
		if(format != null) {
			sb.append("\n\n输出格式：\n").append(format);
		}
		request.addMessage(ChatMessage.newUserMessage(sb.toString()));
		request.setSource(new GenerateAgent.Consistency(thing));
		return new ChatTaskExecutor(this, thing, request);
	}

	@Override
	public void setChatTaskExecutor(ChatTaskExecutor chatTaskExecutor) {
		this.chatTaskExecutor = chatTaskExecutor;
	}

	@Override
	public ChatTaskExecutor getChatTaskExecutor() {
		return chatTaskExecutor;
	}

	@Override
	public ChatListener getAgentChatListener() {
		return chatListener;
	}

	@Override
	public void addListener(AgentListener listener) {
		if(!agentListenerList.contains(listener)) {
			agentListenerList.add(listener);
		}
	}

	@Override
	public void removeListener(AgentListener listener) {
		agentListenerList.remove(listener);
	}

	/** Tool calls run unless a listener says no. */
	@Override
	public boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response) {
		boolean execute = true;
		for(AgentListener listener : agentListenerList) {
			execute &= listener.onToolCalls(this, request, response);
		}
		return execute;
	}

	@Override
	public boolean isNeedGenerate(Thing thing) {
		return UtilData.isTrue(thing.doAction("ai_isNeedGenerate", actionContext));
	}

	/** Whether some thing of the edit tree needs generating. */
	@Override
	public boolean isNeedGenerate() {
		return isNeedGenerateTree(editThing);
	}
	
	private boolean isNeedGenerateTree(Thing thing) {
		if(isNeedGenerate(thing)) {
			return true;
		}
		for(Thing child : thing.getChilds()) {
			if(isNeedGenerateTree(child)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public byte getMode() {
		return mode;
	}

	@Override
	public void setMode(byte mode) {
		this.mode = mode;
	}

	/**
	 * Registers the PromptAssistant and ConsistencyAssistant children of the assistant thing by
	 * their keys; its ChatTaskExecutor children are the executors of the generate types.
	 */
	@Override
	public void setAgentAssistant(Thing assistantThing) {
		this.agentAssistant = assistantThing;
		promptAssistants.clear();
		consistencyAssistants.clear();
		if(assistantThing != null) {
			for(Thing child : assistantThing.getChilds()) {
				if(child.isThingByName("PromptAssistant")) {
					PromptAssistant assistant = new PromptAssistant(this, child, actionContext);
					if(assistant.isValid()) {
						promptAssistants.put(assistant.getKey(), assistant);
					}
				}else if(child.isThingByName("ConsistencyAssistant")) {
					ConsistencyAssistant assistant = new ConsistencyAssistant(this, child, actionContext);
					if(assistant.isValid()) {
						consistencyAssistants.put(assistant.getKey(), assistant);
					}
				}
			}
		}
		for(AgentListener listener : agentListenerList) {
			listener.onAssistantThingChanged(this, assistantThing);
		}
	}

	@Override
	public Thing getAgentAssistant() {
		return agentAssistant;
	}
	
	public PromptAssistant getPromptAssistant(String key) {
		return key != null ? promptAssistants.get(key) : null;
	}
	
	public ConsistencyAssistant getConsistencyAssistant(String key) {
		return key != null ? consistencyAssistants.get(key) : null;
	}
	
	/**
	 * The key the assistants of a thing are registered under: its type name, with "_" and its
	 * ai_scene when it has one that is registered.
	 */
	String getAssistantKey(Thing thing) {
		String scene = thing.getStringBlankAsNull("ai_scene");
		String key = thing.getThingName();
		if(scene != null && (promptAssistants.containsKey(key + "_" + scene) || consistencyAssistants.containsKey(key + "_" + scene))) {
			return key + "_" + scene;
		}
		return key;
	}

	/**
	 * Sends the request with the agent's chat service. A named chat context ("none", "" or null
	 * is none) keeps the conversation: its history goes before the new messages and the reply is
	 * added to it.
	 */
	@Override
	public void request(ChatAssistant chatAssist, ChatRequest chatRequest, Thing tools) {
		ChatService chatService = getChatService();
		if(chatService == null) {
			throw new ActionException("No chat service, can not request.");
		}
		ChatRequest request = chatRequest;
		String contextName = chatAssist.getChatContextName();
		if(contextName != null && !contextName.isEmpty() && !ChatContext.NONE.equals(contextName)) {
			ChatContext chatContext = getChatContext(contextName);
			for(ChatMessage message : chatRequest.getMessages()) {
				if(message.isSystemMessage()) {
					chatContext.setSystemMessage(message);
				}else if(message.isAssistantMessage()) {
					chatContext.addResponse(message.getContent(), null);
				}else {
					chatContext.addRequest(message.getContent(), null);
				}
			}
			request = chatContext.createChatRequest();
			request.setSource(chatRequest.getSource());
			lastChatContext = chatContext;
		}else {
			lastChatContext = null;
		}
		if(tools != null) {
			chatService.setTools(tools);
		}
		contextRequest = request;
		chatAssist.setRequestId(getNextReqId());
		lastAssistant = chatAssist;
		lastChatMessages = request.getMessages();
		lastActiveTime = System.currentTimeMillis();
		request.setChatService(chatService);
		fireChatStarted(chatAssist.getEditThing(), request);
		chatPromise = chatService.requestStream(request);
	}

	/** Adds a message to the named chat context by its role. */
	@Override
	public void addChatContext(String contextName, String role, String content) {
		ChatContext chatContext = getChatContext(contextName);
		if(ChatMessage.ROLE_SYSTEM.equals(role)) {
			ChatMessage system = chatContext.getSystemMessage();
			chatContext.setSystemMessage(ChatMessage.newSystemMessage(system != null ? system.getContent() + "\n\n" + content : content));
		}else if(ChatMessage.ROLE_ASSISTANT.equals(role)) {
			chatContext.addResponse(content, null);
		}else {
			chatContext.addRequest(content, null);
		}
	}

	@Override
	public boolean isAutoCreateRole() {
		return autoCreateRole;
	}

	@Override
	public void setAutoCreateRole(boolean autoCreateRole) {
		this.autoCreateRole = autoCreateRole;
	}

	@Override
	public boolean isAutoCheck() {
		return autoCheck;
	}

	@Override
	public void setAutoCheck(boolean autoCheck) {
		this.autoCheck = autoCheck;
	}

	@Override
	public boolean isExecuting() {
		return executing;
	}

	@Override
	public boolean isAutoRetry() {
		return autoRetry;
	}

	@Override
	public void setAutoRetry(boolean autoRetry) {
		this.autoRetry = autoRetry;
	}

	/** Adds the content to the system message of the default chat context and tells the listeners. */
	@Override
	public void appendSystemMessage(String content) {
		addChatContext(ChatContext.DEFAULT, ChatMessage.ROLE_SYSTEM, content);
		for(AgentListener listener : agentListenerList) {
			listener.onSystemContent(this, content);
		}
	}

	@Override
	public ChatContext getChatContext() {
		return getChatContext(ChatContext.DEFAULT);
	}

	@Override
	public ChatContext getChatContext(String name) {
		return chatContexts.computeIfAbsent(name, n -> new ChatContext(n, 0));
	}

	@Override
	public Set<String> getChatContextNames() {
		return chatContexts.keySet();
	}

	@Override
	public List<AgentListener> getListeners() {
		return agentListenerList;
	}

	/** False when a listener does not let the agent run on the thing. */
	@Override
	public boolean fireBeforeExecute(Thing thing) {
		for(AgentListener listener : agentListenerList) {
			if(!listener.beforeAutoExecute(this, thing)) {
				return false;
			}
		}
		for(AgentListener listener : agentListenerList) {
			listener.onExecuting(this, thing);
		}
		return true;
	}

	@Override
	public void fireException(Exception e) {
		Executor.warn(TAG, "agent exception, editThing=" + editThing.getMetadata().getPath(), e);
		exception = e;
		success = false;
		for(AgentListener listener : agentListenerList) {
			listener.onException(this, e);
		}
	}

	@Override
	public void fireThingUpdated(Thing thing, ChatResponse response, String generateType) {
		for(AgentListener listener : agentListenerList) {
			listener.onUpdated(this, thing, response, generateType);
		}
	}

	/**
	 * The thing is generated: its ai_needGenerate is cleared and it is saved, its ai_execute action
	 * runs, and with ai_check the agent goes on with the next thing.
	 */
	@Override
	public boolean ai_execute(Thing thing, boolean ai_check) {
		thing.put("ai_needGenerate", "false");
		thing.save();
		if(chatTaskExecutor != null && chatTaskExecutor.getEditThing() == thing) {
			chatTaskExecutor = null;
		}
		thing.doAction("ai_execute", actionContext, "agent", this, "ai_check", ai_check);
		if(ai_check) {
			execute();
		}
		return true;
	}

	@Override
	public void setRole(String role) {
		this.role = role;
	}

	@Override
	public String getRole() {
		return role;
	}

	/** Whether the prompt assistant of the thing may overwrite the role. */
	@Override
	public boolean isOverwriteRole(Thing thing) {
		PromptAssistant assistant = getPromptAssistant(getAssistantKey(thing));
		return assistant != null && assistant.isOverwrite();
	}

	/** Ends the run; fed feeders may start the next one. */
	@Override
	public void fireFinished(boolean success) {
		this.executing = false;
		this.success = success;
		for(AgentListener listener : agentListenerList) {
			listener.onFinished(this);
		}
		checkFeed();
	}
	
	/** A stopped run ends here. */
	@Override
	public void fireCheckFinished() {
		if(executing) {
			fireFinished(success);
		}
	}

	@Override
	public boolean isNeedGenerateConsistency(Thing thing) {
		return getConsistency(thing) == null;
	}
	
	/** The consistency stored in the thing by GenerateAgent.doUpdate, or null. */
	public String getConsistency(Thing thing) {
		return thing.getStringBlankAsNull("ai_consistency");
	}
	
	/**
	 * Runs the assistant tasks of the thing (getAssistantTasks) with their executors. True when a
	 * task is running and its reply is awaited.
	 */
	boolean executeAssistant(Thing thing) {
		for(Thing taskExecutor : getAssistantTasks(thing)) {
			chatTaskExecutor = createChatTaskExecutor(thing, taskExecutor);
			chatTaskExecutor.execute();
			return true;
		}
		return false;
	}

	@Override
	public ChatAssistant getLastAssistant() {
		return lastAssistant;
	}

	@Override
	public void setLastAssistant(ChatAssistant assistant) {
		this.lastAssistant = assistant;
		for(AgentListener listener : agentListenerList) {
			listener.onAssistantChanged(this, assistant);
		}
	}

	@Override
	public void setPreviewer(AgentPreviewer previewer) {
		this.previewer = previewer;
	}

	@Override
	public AgentPreviewer getPreviewer() {
		return previewer;
	}

	/** The ChatTaskExecutor children of the agent assistant, and mustExecutor when not among them. */
	@Override
	public List<Thing> getAvailableChatTaskExecutors(Thing mustExecutor) {
		List<Thing> executors = new ArrayList<Thing>();
		if(agentAssistant != null) {
			executors.addAll(agentAssistant.getChilds("ChatTaskExecutor"));
		}
		if(mustExecutor != null && !executors.contains(mustExecutor)) {
			executors.add(mustExecutor);
		}
		return executors;
	}

	/** The executor named by the thing's generate type. */
	@Override
	public Thing getChatTaskExecutorThing(Thing assistantThing) {
		return getChatTaskExecutorThing(getGenerateType(assistantThing));
	}

	@Override
	public Thing getChatTaskExecutorThing(String executorName) {
		if(executorName == null) {
			return null;
		}
		for(Thing executor : getAvailableChatTaskExecutors(null)) {
			if(executorName.equals(executor.getMetadata().getName())) {
				return executor;
			}
		}
		return null;
	}

	/**
	 * The requirements of the parents of the thing, nearest first, looking up to depth parents and
	 * taking up to count of them; with level each is marked with its distance. Markdown, or null
	 * when there are none.
	 */
	@Override
	public String getRequirementList(PromptAssistant assistant, Thing thing, int depth, int count, boolean level) {
		StringBuilder sb = new StringBuilder();
		Thing parent = thing.getParent();
		int n = 0;
		for(int i=1; i<=depth && n<count && parent != null; i++) {
			String requirement = (String) parent.doAction("ai_getPromptRequirement", actionContext);
			if(requirement != null) {
				sb.append("- ");
				if(level) {
					sb.append("上").append(i).append("级 ");
				}
				sb.append(parent.getMetadata().getLabel()).append("：").append(requirement).append("\n");
				n++;
			}
			parent = parent.getParent();
		}
		return sb.length() > 0 ? "## 上级需求\n" + sb : null;
	}

	@Override
	public boolean isSuccess() {
		return success;
	}

	@Override
	public Exception getException() {
		return exception;
	}

	@Override
	public void addFeeder(AgentFeeder feeder) {
		feeders.add(feeder);
	}

	@Override
	public List<AgentFeeder> getFeeders() {
		return feeders;
	}

	/** While the agent is idle, feeders with feeds left feed it, and it runs on what they fed. */
	@Override
	public void checkFeed() {
		if(executing) {
			return;
		}
		boolean fed = false;
		for(AgentFeeder feeder : feeders) {
			if(feeder.getRemainingFeedCount() > 0) {
				feeder.feed(this);
				fed = true;
			}
		}
		if(fed) {
			execute();
		}
	}

	@Override
	public Feedback addFeedback(String name, Object content, Date time) {
		Feedback feedback = new Feedback(name, content, time);
		feedbackList.add(feedback);
		return feedback;
	}

	@Override
	public List<Feedback> getFeedbackList() {
		return feedbackList;
	}

	@Override
	public void setRoleProfile(RoleProfile roleProfile) {
		this.roleProfile = roleProfile;
	}

	@Override
	public RoleProfile getRoleProfile() {
		return roleProfile;
	}

	@Override
	public Object getData(String key) {
		return dataMap.get(key);
	}

	@Override
	public void setData(String key, Object data) {
		if(data == null) {
			dataMap.remove(key);
		}else {
			dataMap.put(key, data);
		}
	}

	@Override
	public List<Thing> getSelectThings() {
		return agentThingSelector != null ? agentThingSelector.getSelectThings() : Collections.emptyList();
	}

	@Override
	public void setAgentThingSelector(AgentThingSelector agentThingSelector) {
		this.agentThingSelector = agentThingSelector;
	}

	@Override
	public AgentThingSelector getAgentThingSelector() {
		return agentThingSelector;
	}

	@Override
	public synchronized AgentKnowledge getAgentKnowledge() {
		if(agentKnowledge == null) {
			agentKnowledge = new AgentKnowledge(this);
		}
		return agentKnowledge;
	}

	/** The stage of the context the agent runs in, or null. */
	@Override
	public Stage getStage() {
		Object stage = actionContext.getObject("stage");
		return stage instanceof Stage ? (Stage) stage : null;
	}

	@Override
	public List<ChatMessage> getLastChatMessages() {
		return lastChatMessages;
	}

	@Override
	public void fireThingUpdated(Thing thing) {
		for(AgentListener listener : agentListenerList) {
			listener.onThingUpdated(this, thing);
		}
	}

	@Override
	public void fireThingAdded(Thing thing) {
		for(AgentListener listener : agentListenerList) {
			listener.onThingAdded(this, thing);
		}
	}

	@Override
	public void fireThingRemoved(Thing thing) {
		for(AgentListener listener : agentListenerList) {
			listener.onThingRemoved(this, thing);
		}
	}

	@Override
	public void fireRefreshShell() {
		for(AgentListener listener : agentListenerList) {
			listener.onRefreshShell(this);
		}
	}
	
	void fireChatStarted(Thing thing, ChatRequest request) {
		for(AgentListener listener : agentListenerList) {
			listener.onChatStart(this, thing, request);
		}
	}
	
	/** The reply of a request that was not stopped is applied to the current thing. */
	void fireChatFinished(ChatResponse response) {
		ChatRequest request = response != null ? response.getRequest() : null;
		if(request != null && (request.isAborted() || request.getStop())) {
			return;
		}
		if(response != null) {
			update(getCurrentThing(), response);
		}
	}
	
	void fireChatStreamResult(ChatResponse response) {
		for(AgentListener listener : agentListenerList) {
			listener.onChatStreamResult(this, getCurrentThing(), response);
		}
	}
	
	/** A stream ends with the response it gathered; an aborted one with none. */
	void onChatStreamFinished(ChatRequest request) {
		if(request.isAborted() || request.getStop() || request.getResponse() == null) {
			fireCheckFinished();
			return;
		}
		ChatResponse response = request.getResponse();
		if(response.getRequest() == null) {
			response.setRequest(request);
		}
		fireChatFinished(response);
	}
	
	void fireChatException(Exception e) {
		for(AgentListener listener : agentListenerList) {
			listener.onChatException(this, getCurrentThing(), e);
		}
		fireException(e);
		fireCheckFinished();
	}
	
	void fireChatError(ChatResponseError error) {
		for(AgentListener listener : agentListenerList) {
			listener.onChatError(this, getCurrentThing(), error);
		}
		success = false;
		fireCheckFinished();
	}
}
