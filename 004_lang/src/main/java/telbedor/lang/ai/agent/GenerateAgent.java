/*
 * Drives AI generation over a tree of things rooted at editThing, starting at most one chat
 * request per step and waiting for its callback before it goes on. doExecute resumes an existing
 * task executor, or first asks the model to write a role prompt, or else walks the tree, depth
 * first or level by level, until it finds a node whose ai_isNeedGenerate action is true and starts
 * a task for it. In depth-first mode a node's parent gets its ai_consistency generated first.
 * doUpdate receives each finished response and routes it by the request's source: a Consistency is
 * stored and execute() is called again, a ChatAssistant handles its own result, and anything else
 * ends the run. currentThing, chatTaskExecutor and chatPromise carry the state between these
 * calls.
 */
package telbedor.lang.ai.agent;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.ActionException;
import org.xmeta.Bindings;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.assistant.CreateRoleAssistant;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ChatServiceUtil;
import telbedor.lang.executor.Executor;
import telbedor.lang.util.UtilData;

/**
 * 按事物树递归查找需要生成的节点并执行生成的Agent。
 */
public class GenerateAgent extends AbstractAgent{
	private static final String TAG = GenerateAgent.class.getName();
	
	/**
	 * Node the running request works on: the node being generated, the parent whose consistency is
	 * being generated, or the node a JSON or XML correction belongs to.
	 */
	Thing currentThing;
	/**
	 * setUserRequest appends to this list, getMessageList drops its trailing user messages before
	 * returning it, and clearContext empties it.
	 */
	List<ChatMessage> messageList = new ArrayList<ChatMessage>(); //聊天上下文
	String totalRequirement = null;
	boolean stopped = false;
	public GenerateAgent(Thing agentThing, Thing editThing, ActionContext actionContext) {
		super(agentThing, editThing, actionContext);
	}

	@Override
	public void stop() {
		// Outside a run nothing is stopped and no finished event is fired.
		if(executing){
			stopChatRequest();
		}
	}
	
	@Override
	boolean doExecute() {
		stopped = false;
		// An executor left from an earlier step is resumed, so the tree is not walked again while
		// it is set; clearContext sets it back to null.
		if(chatTaskExecutor != null){
			//已有任务执行器，继续执行
			chatTaskExecutor.execute();
			return true;
		}else if(role == null && autoCreateRole){
			//检查并优化当前的系统和角色提示词
			if(createRole()) {
				return true;
			}
		}

		// Either walk returns true once a request has been started, and its result then arrives
		// through doUpdate.
		if(mode == MODE_BREADTH_FIRST) { //按层级递归
			return executeByLevel(editThing);
		}else {
			return execute(editThing);
		}
	}
	
	/** 执行角色的创建，如果返回true，说明需要等到回调接口后再执行下一步 */
	boolean createRole() {
		StringBuilder sb = new StringBuilder();
		
		String system = (String) this.editThing.doAction("ai_getPromptSystem", actionContext);
		String requirement = editThing.getStringBlankAsNull("ai_promptRequirement");
		// With neither a system prompt nor a requirement there is nothing to refine, so doExecute
		// goes straight on to the walk.
		if(system == null && requirement == null) {
			return false;
		}
		if(system != null) {
			sb.append(system);
		}
		if(requirement != null) {
			sb.append("\n").append(requirement);
		}
		sb.append("\n\n检查并优化角色分配：请确保提示词中已包含明确的角色定义。若无，请补充合适的角色描述；若有，则进一步强化角色设定。仅输出角色提示词，使用纯文本，无需解释。");
		ChatRequest request = new ChatRequest();
		ChatMessage message = ChatMessage.newUserMessage(sb.toString());
		request.addMessage(message);
		// The CreateRoleAssistant is the request's source, so doUpdate hands the response to it;
		// it is also kept as lastAssistant for confirmUpdate.
		lastAssistant = new CreateRoleAssistant(this, this.editThing, this.actionContext);
		request.setSource(lastAssistant);
		this.fireChatStarted(editThing, request);
		// Kept so that stop can abort the role request too.
		chatPromise = defaultChatService.requestStream(request);
		return true;
	}
	
	@Override
	public Thing getCurrentThing() {
		return currentThing;
	}

	@Override
	public void confirmUpdate(String content) {
		if(this.lastAssistant != null) {
			this.lastAssistant.doUpdate(content);
		}else {
			this.fireChatError(new ChatResponseError("", "no current edit request."));
		}
	}

	@Override
	public void stopChatRequest() {
		// The run is marked as failed first, and fireCheckFinished is called even when no request
		// is pending or stopping it throws.
		this.success = false;
		if(chatPromise != null) {
			try {
				chatPromise.stop();
			}catch(Exception e) {
				Executor.warn(TAG, "stop chat request promise exception", e);
			}
		}
		this.fireCheckFinished();
	}

	@Override
	public void doUpdate(Thing thing, ChatResponse chatResponse) {
		// The request is done, so its handle is cleared before anything else and a later stop has
		// nothing to abort.
		chatPromise = null;
		ChatRequest request = chatResponse.getRequest();
		// Routes by the object that was set as the request's source when it was sent.
		if(request.getSource() instanceof Consistency) { //唯一约束初始化
			Consistency consistency = (Consistency) request.getSource();
			String consistencyValue = chatResponse.getContent();
			consistency.thing.put("ai_consistency", consistencyValue);
			for(AgentListener listener : this.agentListenerList) {
				listener.onUpdated(this, thing, chatResponse, consistencyValue);
			}
			// With the parent's ai_consistency now set, execute() is called again so generation
			// can go on.
			this.execute();
		}else if(request.getSource() instanceof ChatAssistant){
			ChatAssistant assistant = (ChatAssistant) request.getSource();
			assistant.doUpdate(request, chatResponse);
		}else {
			// A response from any other source ends the run as successful.
			this.fireFinished(true);
		}
	}
	
	/**
	 * Builds the chain of tags from the root down to this thing. Example: thing b whose parent a
	 * has no parent gives '<T name="a"/> > <T name="b"/>', where T is each thing's thing name.
	 */
	String getThingPath(Thing thing, String childPath) {
		String path = "<" + thing.getThingName() + " name=\"" + thing.getMetadata().getName() + "\"/>";
		if(childPath != null) {
			path += " > " + childPath;
		}
		Thing parent = thing.getParent();
		if(parent == null) {
			return path;
		}else {
			return getThingPath(parent, path);
		}
	}
	
	/**
	 * True if this thing or any descendant has a non-blank ai_promptRequirement; the depth-first
	 * search stops at the first one found.
	 */
	boolean hasRequirement(Thing thing) {
		String requirement = thing.getStringBlankAsNull("ai_promptRequirement");
		if(requirement != null) {
			return true;
		}
		for(Thing child : thing.getChilds()) {
			if(this.hasRequirement(child)) {
				return true;
			}
		}
		return false;
	}

	public String getTotalRequirement() {
		return totalRequirement;
	}

	public void setTotalRequirement(String totalRequirement) {
		this.totalRequirement = totalRequirement;
	}
	
	public void setUserRequest(String totalRequirement) {
		this.messageList.add(ChatMessage.newUserMessage(totalRequirement));
	}
	
	public List<ChatMessage> getMessageList() {
		// Trailing user messages are removed from the list itself, so it ends with a non-user
		// message or is empty. Example: [user, assistant, user, user] becomes [user, assistant].
		while(this.messageList != null && !this.messageList.isEmpty() && this.messageList.get(this.messageList.size() - 1).isUserMessage()) {
			this.messageList.remove(this.messageList.size() - 1);
		}
		return this.messageList;
	}

	public void ai_execute() {
		// Runs the current node's ai_execute action with this agent as the 'agent' argument, then
		// continues; with no current node nothing happens.
		if(this.getCurrentThing() != null) {
			this.getCurrentThing().doAction("ai_execute", this.actionContext, new Object[] {"agent", this});
			this.execute();
		}
	}
	
	/**
	 * Walks up to the root and inserts each consistency at the front, so the result lists the root
	 * first and this thing last. Things without a consistency add nothing.
	 */
	public void initAllConsistency(StringBuilder sb, Thing thing) {
		if(thing == null){
			return;
		}
		String consistency = this.getConsistency(thing);
		if(consistency != null) {
			consistency = "约束层级节点标签：" + thing.getMetadata().getLabel() + "\n" + consistency;
			// The newline goes in first and the text then ahead of it, so each entry keeps its
			// trailing newline while ancestors found later land before it.
			sb.insert(0, "\n");
			sb.insert(0, consistency);
		}
		this.initAllConsistency(sb, thing.getParent());
	}
	
	private boolean executeByLevel(Thing thing) {
		// Finds the deepest level in the subtree, then runs one full pass per level from 0 up, so
		// every shallower node is tried before any deeper one. Levels count ancestors from the
		// absolute root, so passes below editThing's own depth start nothing.
		DeepLevel deepLevel = new DeepLevel();
		initDeepLevel(thing, deepLevel);
		for(int i=0; i<=deepLevel.level; i++) {
			if(execute(thing, i)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Raises deepLevel to the greatest depth of any node in this subtree.
	 */
	private void initDeepLevel(Thing thing, DeepLevel deepLevel) {
		int level = getLevel(thing);
		if(level > deepLevel.level) {
			deepLevel.level = level;
		}
		for(Thing child : thing.getChilds()) {
			initDeepLevel(child, deepLevel);
		}
	}
	
	/**
	 * One pass of the level walk: only nodes whose depth equals level may start generation, and
	 * children are visited only while level is deeper than this node. Unlike execute(Thing), no
	 * parent consistency is generated first.
	 */
	private boolean execute(Thing thing, int level) {
		try {
			// Each node gets its own scope of bindings for its actions; the finally block pops it
			// on every exit, including early returns and exceptions.
			Bindings bindings = this.actionContext.push();
			bindings.put("thing", thing);
			bindings.put("root", editThing);
			bindings.put("editThing", editThing);
			bindings.put("agentThing", agentThing);
			bindings.put("agent", this);
			bindings.put("autoTask", this);
			bindings.put("chatService", defaultChatService);
			
			// An assistant may take over the node before generation is checked; true means a
			// request has been started.
			if(executeAssistant(thing)) {
				return true;
			}
			
			if(getLevel(thing) == level) {
				Object result = thing.doAction("ai_isNeedGenerate", actionContext);
				String generateType = (String) thing.doAction("ai_getGenerateType", actionContext);
				if(UtilData.isTrue(result)) {
					//需要生成
					currentThing = thing;
					chatTaskExecutor = createChatTaskExecutor(this.currentThing);
					if(chatTaskExecutor != null) {
						chatTaskExecutor.execute();
						return true;
					}else {
						// A missing executor stops only this node; false lets the caller go on
						// with the next sibling.
						this.fireException(new ActionException("Can not generate, no cha task executor, type=" + generateType));
						return false;
					}
				}
			}
			
			if(level > getLevel(thing)) {
				for(Thing child : thing.getChilds()) {
					if(execute(child, level)) {
						return true;
					}
				}
			}
			
			return false;
		}finally {
			actionContext.pop();
		}
	}
	
	/**
	 * Depth as the number of ancestors: a root is 0, its child 1, a grandchild 2.
	 */
	private int getLevel(Thing thing) {
		int level = 0;
		Thing parent = thing.getParent();
		while(parent != null) {
			level ++;
			parent = parent.getParent();
		}
		return level;
	}
	
	/**
	 * Depth-first walk: the first node needing generation wins, and a node's children are visited
	 * only when the node itself needs no generation.
	 */
	private boolean execute(Thing thing) {
		try {
			Bindings bindings = this.actionContext.push();
			bindings.put("thing", thing);
			bindings.put("root", editThing);
			bindings.put("editThing", editThing);
			bindings.put("agentThing", agentThing);
			bindings.put("agent", this);
			bindings.put("autoTask", this);
			bindings.put("chatService", defaultChatService);
			
			if(executeAssistant(thing)) {
				return true;
			}
			
			Object result = thing.doAction("ai_isNeedGenerate", actionContext);
			String generateType = (String) thing.doAction("ai_getGenerateType", actionContext);
			if(UtilData.isTrue(result)) {
				//需要生成
				Thing parent = thing.getParent();
				// A node is generated only after its parent has a consistency, so that is
				// generated first and doUpdate calls execute() again once it is stored. A root has
				// no parent and skips this step.
				if(parent != null && getConsistency(parent) == null) {
					//父节点还没有约束，先生成父节点的约束
					currentThing = parent;
					chatTaskExecutor = createConsistencyTaskExecutor(currentThing);
					chatTaskExecutor.execute();
					return true;
				}
				currentThing = thing;
				chatTaskExecutor = createChatTaskExecutor(this.currentThing);
				if(chatTaskExecutor != null) {
					chatTaskExecutor.execute();
					return true;
				}else {
					this.fireException(new ActionException("Can not generate, unknown generate type " + generateType));
					return false;
				}
			}else {
				for(Thing child : thing.getChilds()) {
					if(execute(child)) {
						return true;
					}
				}
			}
			
			return false;
		}finally {
			actionContext.pop();
		}
	}
	
	/** 修正JSON的错误 */
	@Override
	public void correctJSON(ChatAssistant chatAssistant, String json, String message) {
		// The fixed JSON must go back to the assistant that failed to parse it, so both the node
		// and the request source are taken from it.
		this.currentThing = chatAssistant.getEditThing();
		
		// Service order: the assist service, then the node's ai_getChatService action, then the
		// default service.
		ChatService chatService = this.getAssistChatService();
		if(chatService == null && currentThing != null){
			chatService = (ChatService) this.currentThing.doAction("ai_getChatService", this.actionContext); //对话服务
		}
		if(chatService == null){
			chatService = this.defaultChatService;
		}
		// A different service gets the agent's listener so its responses still reach this agent.
		if(this.getChatService() != chatService){
			chatService.addChatListener(getAgentChatListener());
		}
		ChatRequest request = new ChatRequest();
		// The earlier chat goes along as context; correctXML sends only the faulty text.
		request.addMessages(getLastChatMessages());
		String content = "请修改下面JSON的格式和语法错误。不要解释，直接输出已修改正确的JSON。\n\n错误信息：" + message + "\n\n";
		// Text not already fenced is wrapped in a json code block so the model sees it as one
		// unit.
		if(!json.startsWith("```")) {
			content += "```json\n" + json + "\n```";
		}else {
			content += json;
		}
		request.addMessage(ChatMessage.newUserMessage(content));
		request.setChatService(chatService);
		request.setSource(chatAssistant);
		chatPromise = chatService.requestStream(request);
		
		this.fireChatStarted(currentThing, request);
	}
	
	@Override
	public void correctXML(ChatAssistant chatAssistant, String xml, String message) {
		this.currentThing = chatAssistant.getEditThing();
		
		ChatService chatService = this.getAssistChatService();
		if(chatService == null && currentThing != null){
			chatService = (ChatService) this.currentThing.doAction("ai_getChatService", this.actionContext); //对话服务
		}
		if(chatService == null){
			chatService = this.defaultChatService;
		}
		if(this.getChatService() != chatService){
			chatService.addChatListener(getAgentChatListener());
		}
		ChatRequest request = new ChatRequest();
		String content = "请修改下面XML的格式和语法错误，尤其需要注意CDATA的嵌套问题，以及转义符的问题，比如&需要转义成&amp;"
				+ "不要解释，直接输出已修改正确的XML。\n\n错误信息：" + message + "\n\n";
		// Wrapped in an xml fence unless it already starts with one, as in correctJSON.
		if(!xml.startsWith("```")) {
			content += "```xml\n" + xml + "\n```";
		}else {
			content += xml;
		}
		request.addMessage(ChatMessage.newUserMessage(content));
		request.setChatService(chatService);
		request.setSource(chatAssistant);
		chatPromise = chatService.requestStream(request);
		
		this.fireChatStarted(currentThing, request);
	}
	
	@Override
	public void clearContext() {
		// Later requests go through a new default service instance with a new listener.
		Thing chatServiceThing = ChatServiceUtil.getDefaultChatService();
		defaultChatService = (ChatService) chatServiceThing.doAction("create", actionContext);
		chatListener = new AgentChatListener(this);
		defaultChatService.addChatListener(chatListener);
		
		this.messageList.clear();
		this.setRole(null);
		this.chatTaskExecutor = null;
		if(this.agentAssistant != null) {
			this.setAgentAssistant(this.agentAssistant);
		}
		this.editThingChatService = null;
		
		//重新创建编辑事物的对话服务并注册监听器
		Thing editThingChatServiceThing = this.getChatServiceThing();
		// The edit thing's own service is rebuilt only when getChatServiceThing gives one, and it
		// shares the new listener.
		if(editThingChatServiceThing != null) {
			editThingChatService = (ChatService) editThingChatServiceThing.doAction("create", actionContext);
			editThingChatService.addChatListener(chatListener);
		}
	}
	
	/** 约束属性，用在递归等计算中 */
	static class Consistency{
		/**
		 * Node whose ai_consistency doUpdate fills with the response content when this object is a
		 * request's source.
		 */
		Thing thing;
		public Consistency(Thing thing) {
			super();
			this.thing = thing;
		}
	}

	/**
	 * Mutable holder so the recursion in initDeepLevel can raise one shared maximum.
	 */
	static class DeepLevel{
		int level;
	}
}
