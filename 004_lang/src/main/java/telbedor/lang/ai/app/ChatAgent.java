/*
 * Ties a model Thing to a chat session Thing, a ChatService and a ChatRequest that holds the
 * conversation, and caches one agent per Thing under a data key. The constructor runs init(),
 * which picks a service, loads the session messages, makes sure a system message exists and
 * appends workspace and requirement lines, and only then binds the agent. The agent registers
 * itself as the service's listener, so results, errors and tool calls come back through the on*
 * callbacks, which update the status text and save the session. It also builds the session tool
 * set on first use, merges tools from the agent model and a previewer, and manages sub-agent and
 * app references kept in the session's newline-separated "apps" attribute. Subclasses supply the
 * session Thing, the edit Thing, the default system prompt and the default tools.
 */
package telbedor.lang.ai.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.ActionException;
import org.xmeta.Thing;
import org.xmeta.World;
import org.xmeta.util.ExceptionUtil;

import telbedor.lang.ai.agent.AgentShell;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ChatServiceUtil;
import telbedor.lang.ai.chat.ToolCall;
import telbedor.lang.executor.Executor;
import telbedor.lang.util.SaveThingUtils;
import telbedor.lang.util.TelbeDorUtils;

public abstract class ChatAgent implements ChatListener {
	/**
	 * Data key under which bindChatAgent stores an agent on its Thing; getChatAgent reads it back,
	 * so each Thing resolves to at most one cached agent.
	 */
	private static final String KEY = "__chat_agent__";
	static {
		//chat agent计划任务
		ChatAgentTaskManager.getInstance();
	}
	
	/**
	 * The contains check (by equals) keeps a Thing from being listed twice.
	 */
	public static void addManagedAgent(Thing agentThing) {
		if(!managedAgents.contains(agentThing)) {
			managedAgents.add(agentThing);
		}
	}
	
	/**
	 * Returns true only if the Thing was in the list.
	 */
	public static boolean removeManagedAgent(Thing agentThing) {
		return managedAgents.remove(agentThing);
	}
	
	/**
	 * Returns the shared static list itself, not a copy, so changes made by callers change the
	 * managed set.
	 */
	public static List<Thing> getManagedAgents(){
		return managedAgents;
	}
	
	/**
	 * Returns the cached agent if there is one. Otherwise a ChatSession gets a ChatSessionAgent
	 * and any other Thing gets a ChatEditThingAgent; both bind themselves in the ChatAgent
	 * constructor, so later calls hit the cache. A ChatAgentReference gets no agent of its own:
	 * the call recurses on the Thing its getAgentThing action returns, or yields null when that is
	 * null.
	 */
	public static ChatAgent getChatAgent(Thing thing) {
		if(thing == null) {
			return null;
		}
		
		ChatAgent chatAgent = (ChatAgent) thing.getData(KEY);
		if(chatAgent == null) {
			if(thing.isThingByName("ChatSession")) {
				chatAgent = new ChatSessionAgent(thing);
			}else if(thing.isThingByName("ChatAgentReference")){//代理子Agent
				Thing refThing = (Thing) thing.doAction("getAgentThing", new ActionContext());
				if(refThing != null) {
					return getChatAgent(refThing);
				}else {
					return null;
				}
			}else{
				chatAgent = new ChatEditThingAgent(thing);
			}
		}
		
		return chatAgent;
	}
	
	/**
	 * Replaces any agent already bound to the Thing.
	 */
	public static void bindChatAgent(Thing thing, ChatAgent agent) {
		thing.setData(KEY, agent);
	}
	
	/**
	 * Stays null when no service could be created; request() then throws instead of sending.
	 */
	ChatService chatService;
	ChatRequest chatRequest;
	ActionContext actionContext;
	ChatAgentPreviewer previewer;
	/**
	 * Returned by getStatus only while the request is unfinished; callbacks change it through
	 * setStatus.
	 */
	String status = "空闲";
	String agentResponse;
	/**
	 * When set, setStatus mirrors each new status into it under "status".
	 */
	Map<String, Object> monitorDataObject;
	AgentShell agentShell;
	
	//管理的Agent
	private static final List<Thing> managedAgents =  new ArrayList<>();
	/**
	 * 当前Agent
	 */
	Thing thing;
	
	/**
	 * Told to reload its apps after addSubAgent or createApp when it is not disposed.
	 */
	ChatSessionAgentShell shell;
	//汇报的信息
	List<ChatAgentReport> reports = new ArrayList<>();
	
	/**
	 * Text of the last error or exception; getStatus adds it to the idle text, and the success
	 * callbacks clear it.
	 */
	String lastException;
	
	public ChatAgent(Thing thing){
		this.thing = thing;
		// The context carries this agent as "agent", so actions run through it can reach the
		// agent.
		this.actionContext = new ActionContext();
		actionContext.put("agent", this);
		// init() runs before the agent is bound, so an agent whose init fails is not cached.
		init();
		ChatAgent.bindChatAgent(thing, this);
	}

	/**
	 * Order matters: the session Thing is published into the context before any session action
	 * runs, the service is chosen before tools and listener are attached, and the request is built
	 * last. When called from the constructor chatRequest is still null, so updateSetting returns
	 * at once and setChatRequest does the workspace and requirement append instead.
	 */
	protected void init() {
		Thing sessionThing = getSessionThing();
		actionContext.g().put("sessionThing", sessionThing);
		actionContext.g().put("chatSession", sessionThing);
		
		//创建Chat Service
		try {
			// A null result from the session's service, or a null from its create action, falls
			// back to the default service. An exception from the session's service jumps to the
			// catch, so the default is not tried then.
			Thing chatServiceThing = (Thing) sessionThing.doAction("getChatService", actionContext);
			if(chatServiceThing != null) {
				chatService = (ChatService) chatServiceThing.doAction("create", actionContext);
			}
			
			if(chatService == null) {
				Thing defaultChatService = ChatServiceUtil.getDefaultChatService();
				if(defaultChatService != null) {
					chatService = (ChatService) defaultChatService.doAction("create", actionContext);
				}
			}
		}catch (Exception e) {
			// 没有可用的聊天服务时不视为致命错误，Agent 以无聊天服务模式继续运行
			chatService = null;
			Executor.debug("ChatAgent", "未配置可用的聊天服务，Agent 以「无聊天服务」模式运行（桥接等基础功能不受影响）：" + e.getMessage());
		}
		
		//加载Chat Service
		if(chatService != null) {
			// getTools may create and save the session tool set the first time it runs.
			chatService.setTools(getTools());
			chatService.addChatListener(this);
		}
		
		//创建Chat Request
		List<ChatMessage> messages = null;
		try {
			// A failure here is logged and handled like an empty session.
			messages = (List<ChatMessage>) sessionThing.doAction("getMessages", actionContext);
		} catch (Exception e) {
			Executor.debug("ChatAgent", "读取会话消息失败，按空会话处理：" + e.getMessage());
		}
		if(messages == null) {
			messages = new ArrayList<>();
		}
		boolean hasSystem = false;
		for(ChatMessage message:messages) {
			if(message.isSystemMessage()) {
				hasSystem = true;
				break;
			}
		}
		
		// Example: messages [user, assistant] become [system, user, assistant], with the default
		// prompt at index 0. A list that already has a system message anywhere is left as it is.
		if(!hasSystem) {
			messages.add(0, ChatMessage.newSystemMessage(this.getDefaultSystemPrompt()));
		}
		
		/**
		 * 更新setting
		 */
		updateSetting();
		setChatRequest(new ChatRequest(messages));
		chatRequest.setChatService(chatService);
		chatRequest.setOwner(sessionThing);
	}
	
	/**
	 * 向Agent汇报信息
	 * @param agentPath
	 * @param content
	 */
	public void reportToAgent(String agentPath, String content) {
		// An unknown path is ignored without error. getChatAgent may create and bind an agent for
		// the target; the report carries this agent's name, label and path and goes into the
		// target's reports list.
		Thing agentThing = World.getInstance().getThing(agentPath);
		if(agentThing != null) {
			ChatAgent chatAgent = ChatAgent.getChatAgent(agentThing);
			if(chatAgent != null) {
				chatAgent.reports.add(new ChatAgentReport(thing.getMetadata().getName(), thing.getMetadata().getLabel(), thing.getMetadata().getPath(), content));
			}
		}
	}

	public List<ChatAgentReport> getReports() {
		// Returns the live list, so entries added by reportToAgent show up in it right away.
		return reports;
	}

	public String getAgentResponse() {
		return agentResponse;
	}

	public void setAgentResponse(String agentResponse) {
		this.agentResponse = agentResponse;
	}

	public Thing getThing() {
		return thing;
	}

	public AgentShell getAgentShell() {
		return agentShell;
	}

	public void setAgentShell(AgentShell agentShell) {
		// While an undisposed previewer is held and a context exists, the new shell is ignored.
		if(this.actionContext != null && this.previewer != null && !this.previewer.isDisposed()) {
			
		}else {
			this.agentShell = agentShell;
		}
	}

	/**
	 * Same guard as setAgentShell: the current context is kept while a live previewer is attached.
	 */
	public void setActionContext(ActionContext actionContext) {
		//keep action context
		if(this.actionContext != null && this.previewer != null && !this.previewer.isDisposed()) {
			
		}else {
			this.actionContext = actionContext;
		}
	}

	public void setShell(ChatSessionAgentShell shell) {
		this.shell = shell;
	}

	public ActionContext getActionContext() {
		return actionContext;
	}

	public void setChatRequest(ChatRequest chatRequest) {
		// Every new request gets the workspace and requirement lines appended to its first system
		// message.
		this.chatRequest = chatRequest;
		//加入工作空间或需求到系统提示的最后
		appendWorkspaceAndRequirementToSystemMessage();
	}

	public String getStatus() {
		// Once the request has finished the stored status is not used: the result is the idle
		// text, plus the last exception on a new line if one was recorded.
		if(this.chatRequest.isFinished()) {
			return "空闲" + (this.lastException != null ? "\n" + lastException:"");
		}else {
			return status;
		}
	}
	
	public void setMonitorDataObject(Map<String, Object> monitorDataObject) {
		this.monitorDataObject = monitorDataObject;
	}

	protected void setStatus(String status) {
		this.status = status;
		if(this.monitorDataObject != null) {
			this.monitorDataObject.put("status", status);
		}
	}

	@Override
	public void onResult(ChatService chatService, ChatRequest request, ChatResponse response) {
		// The session is saved through its saveChatRequest action and then written with
		// SaveThingUtils.save.
		this.setStatus("空闲，AI聊天结束");
		this.lastException = null;
		
		//保存会话信息
		Thing sessionThing = getSessionThing();
		sessionThing.doAction("saveChatRequest", this.actionContext, new Object[] {"chatRequest", this.getChatRequest()});
		SaveThingUtils.save(sessionThing);
	}

	@Override
	public void onStreamResult(ChatService chatService, ChatRequest request, ChatResponse response, boolean end) {
		// Only the status changes here; saving waits for onStreamRequestFinished.
		this.lastException = null;
		this.setStatus("AI正在流式输出结果");
	}

	@Override
	public void onStreamRequestFinished(ChatService chatService, ChatRequest request) {
		this.lastException = null;
		this.setStatus("空闲，AI流式聊天结束");
		
		//保存会话信息
		Thing sessionThing = getSessionThing();
		sessionThing.doAction("saveChatRequest", this.actionContext, new Object[] {"chatRequest", this.getChatRequest()});
		SaveThingUtils.save(sessionThing);
	}

	@Override
	public void onException(ChatService chatService, ChatRequest request, Exception e) {
		//异常只记录到状态，不向外抛出
		this.lastException = ExceptionUtil.toString(e);
		this.setStatus("AI处理异常\n" + lastException);
		// 异常发生时也保存一次会话
		saveSessionQuietly();
	}
	
	/** 把当前会话尽量落盘；内部自吞异常（异常路径上保存失败不该再炸一层）。 */
	protected void saveSessionQuietly() {
		try {
			Thing sessionThing = getSessionThing();
			if(sessionThing == null) return;
			sessionThing.doAction("saveChatRequest", this.actionContext, new Object[] {"chatRequest", this.getChatRequest()});
			SaveThingUtils.save(sessionThing);
		} catch (Throwable e) {
			Executor.warn("ChatAgent", "保存会话失败（忽略）", e);
		}
	}
	
	public String getLastException() {
		return lastException;
	}

	@Override
	public void onError(ChatService chatService, ChatRequest request, ChatResponseError error) {
		this.lastException = error.toString();
		this.setStatus("AI服务器返回错误信息:" + error.toString());
		// 服务器返回错误时同样保存会话
		saveSessionQuietly();
	}

	@Override
	public boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response) {
		// Clears the last error and returns true for every tool-call response.
		this.lastException = null;
		return true;
	}

	@Override
	public void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response,
			ToolCall toolCall, ChatMessage toolMessage) {
		this.lastException = null;
		
		//保存会话信息
		Thing sessionThing = getSessionThing();
		// Saves are throttled: the session is written only when more than 30000 ms have passed
		// since its last save. Example: a tool call 10 s after a save skips it; one 31 s after
		// saves.
		if(System.currentTimeMillis() - SaveThingUtils.getLastSaveTime(sessionThing) > 30000) {
			sessionThing.doAction("saveChatRequest", this.actionContext, new Object[] {"chatRequest", this.getChatRequest()});
			SaveThingUtils.saveThing(sessionThing, 2000);
		}
	}

	@Override
	public String getName() {
		// Yields the concrete subclass name, such as ChatSessionAgent.
		return this.getClass().getSimpleName();
	}

	public ChatRequest getChatRequest() {
		return chatRequest;
	}
	
	public void reset() {
		// The message list is cleared in place and the session's requestJson is cleared before the
		// messages are read again. A missing system message is filled from getSystemPrompt, so a
		// session-level system Prompt wins over the default here, unlike in init.
		chatRequest.getMessages().clear();
		Thing sessionThing = this.getSessionThing();
		sessionThing.set("requestJson", null);
		List<ChatMessage> messages = (List<ChatMessage>) sessionThing.doAction("getMessages", actionContext);
		boolean hasSystem = false;
		for(ChatMessage message:messages) {
			if(message.isSystemMessage()) {
				hasSystem = true;
				break;
			}
		}
		if(!hasSystem) {
			messages.add(0, ChatMessage.newSystemMessage(this.getSystemPrompt()));
		}
		chatRequest.setMessages(messages);
		updateSetting();
	}
	
	/**
	 * 回退到上一个用户消息的位置。
	 * 从末尾依次删除消息，直到遇到系统消息或删除了一条用户消息
	 * @return 需要重新填入编辑框的上一句用户消息内容；找不到返回 null
	 */
	public String rollback() {
		// Example: [system, user A, assistant B, tool C] loses C, B and A, and A's content is
		// returned. If the last message is the system message, nothing is removed and null is
		// returned.
		List<ChatMessage> messages = chatRequest.getMessages();
		while(!messages.isEmpty()) {
			ChatMessage message = messages.get(messages.size() - 1);
			if(message.isSystemMessage()) {
				return null;
			}
			messages.remove(messages.size() - 1);
			if(message.isUserMessage()) {
				return message.getContent();
			}
		}
		return null;
	}
	
	public String getWorkspace() {
		Thing chatSession = getSessionThing();
		if(chatSession != null) {
			// Blank values count as unset, so a whitespace-only workspace adds no line.
			return chatSession.getStringBlankAsNull("workspace");
		}else {
			return null;
		}
	}
	
	public String getRequirement() {
		Thing chatSession = getSessionThing();
		if(chatSession != null) {
			return chatSession.getStringBlankAsNull("requirement");
		}else {
			return null;
		}
	}
	
	/**
	 * 更新通用设置
	 */
	public void updateSetting() {
		//处理系统提示中的工作空间和需求
		appendWorkspaceAndRequirementToSystemMessage();
	}
	
	/**
	 * 更新工具设置
	 */
	public void updateTools() {
		// A live agent shell takes the tools; otherwise the chat service does. With neither,
		// nothing happens.
		if(agentShell != null && !agentShell.isDisposed()) {
			agentShell.setTools(getTools());
		}else if(chatService != null) {
			chatService.setTools(getTools());
		}
	}
	
	/**
	 * 附加工作空间和需求信息到系统消息中，已存在的工作空间和需求行会先被移除再重新添加
	 */
	protected void appendWorkspaceAndRequirementToSystemMessage() {
		// Only the first system message is changed. Old workspace and requirement lines are
		// stripped first, so repeated calls replace the lines rather than stack them. When both
		// values are null the method returns before stripping, so lines written earlier stay.
		if(chatRequest == null || chatRequest.getMessages() == null || chatRequest.getMessages().isEmpty()) {
			return;
		}
		
		String workspace = getWorkspace();
		String requirement = getRequirement();
		
		//如果没有工作空间和需求，不需要处理
		if(workspace == null && requirement == null) {
			return;
		}
		
		//查找系统消息
		List<ChatMessage> messages = chatRequest.getMessages();
		for(ChatMessage message:messages) {
			if(message.isSystemMessage()) {
				String content = message.getContent();
				//移除已存在的工作空间和需求信息
				content = this.removeWorkspaceAndRequirement(content);
				
				StringBuilder sb = new StringBuilder();
				// Example: content "Role" with workspace "w" and requirement "r" becomes "Role", a
				// blank line, "工作空间：w", a blank line, "需求：r".
				if(content != null && !content.trim().isEmpty()) {
					sb.append(content);
				}
				
				if(workspace != null) {
					if(sb.length() > 0) {
						sb.append("\n\n");
					}
					sb.append("工作空间：").append(workspace);
				}
				
				if(requirement != null) {
					if(sb.length() > 0) {
						sb.append("\n\n");
					}
					sb.append("需求：").append(requirement);
				}
				
				message.setContent(sb.toString());
				break;
			}
		}
	}
	
	/**
	 * 从内容中移除工作空间和需求行
	 * @param content 原始内容
	 * @return 移除工作空间和需求行后的内容
	 */
	private String removeWorkspaceAndRequirement(String content) {
		if(content == null || content.trim().isEmpty()) {
			return content;
		}
		
		// The limit -1 keeps trailing empty lines. Lines are matched after trimming, so indented
		// workspace or requirement lines are removed too.
		String[] lines = content.split("\\r?\\n", -1);
		StringBuilder sb = new StringBuilder();
		for(String line : lines) {
			String trimmed = line.trim();
			// 跳过工作空间和需求行
			if(!trimmed.startsWith("工作空间：") && !trimmed.startsWith("需求：")) {
				sb.append(line).append("\n");
			}
		}
		
		// 移除多余的空行
		String result = sb.toString().replaceAll("(?m)[ \\t]*\\n[ \\t]*\\n+", "\n").trim();
		return result.isEmpty() ? null : result;
	}

	public void setPreviewer(ChatAgentPreviewer previewer) {
		// Previewers whose class simple name is SWTChatAgentPreviewer are never stored, and
		// setting the same instance again does nothing.
		if(previewer != null && previewer.getClass().getSimpleName().equals("SWTChatAgentPreviewer")) {
			return;
		}
		
		if(this.previewer == previewer) {
			return;
		}
		
		// While a live previewer is held, a different one is told onNotUse and not stored; passing
		// null in that state changes nothing.
		if(this.actionContext != null && this.previewer != null && !this.previewer.isDisposed()) {
			if(previewer != null) {
				previewer.onNotUse();
			}
		}else {
			this.previewer = previewer;
		}
	}
	
	public ChatAgentPreviewer getPreviewer() {
		return previewer;
	}

	public ChatService getChatService() {
		return chatService;
	}
	
	public void setChatService(Thing chatServiceThing, ChatService chatService) {
		// A null Thing only clears the session's "chatService" attribute; the current service
		// object and the request's service stay as they are.
		if(chatServiceThing == null) {
			this.getSessionThing().put("chatService", null);
		}else {
			this.chatService = chatService;
			this.chatRequest.setChatService(chatService);
			this.getSessionThing().put("chatService", chatServiceThing.getMetadata().getPath());
			if(chatService != null) {
				// 把当前会话的工具集装配到新的聊天服务
				try {
					// A failure while attaching tools is logged, and the listener is still
					// registered after it.
					chatService.setTools(getTools());
				} catch (Exception e) {
					Executor.warn("ChatAgent", "装配工具到聊天服务失败：" + e.getMessage(), e);
				}
				chatService.addChatListener(this);
			}
		}
	}
	
	public boolean isChatting() {
		return this.chatRequest != null && !this.chatRequest.isFinished();
	}
	
	public void stopChat() {
		if(this.chatRequest != null) {
			this.chatRequest.abort();
		}
	}
	
	public abstract Thing getEditThing();
	
	public abstract Thing getSessionThing();
	
	public Thing getTools() {
		Thing sessionThing = getSessionThing();
		// Built only when the session has no Tools child. Default tools go in first, then the
		// agent model's ToolThingSet entries: ToolThing entries become a new Thing made from the
		// tool's path, and other entries are detached and added. Names returned by getExcludeTools
		// are then removed at every depth. After a save attempt, whose failure is only logged, the
		// set is read back from the session. An existing set only gets missing tools merged in,
		// and it is saved only if something was added.
		Thing tools = sessionThing.getThing("Tools@0");
		if(tools == null){
			Thing protoTools = getDefaultTools();
			tools = new Thing("telbedor.lang.ai.app.ChatSession/@ToolSet");
			// Named Tools, so that the lookup Tools@0 finds it again.
			tools.set("name", "Tools");
			sessionThing.addChild(tools);
			//添加默认工具
			for(Thing child:protoTools.getChilds()){
				tools.addChild(child);
			}
			
			//添加Agent配置了的工具
			Thing descriptor = thing.getDescriptor();
			Thing agent = (descriptor == null) ? null : descriptor.getThing("Agent@0");
			if(agent != null) {
				Thing toolSet = agent.getThing("ToolThingSet@0");
				if(toolSet != null) {
					for(Thing tool:toolSet.getChilds()) {
						if(tool.isThingByName("ToolThing")) {
							//只保留ToolThing引用
							tools.addChild(new Thing(tool.getMetadata().getPath()));
						}else {
							tools.addChild(tool.detach());
						}
					}
				}
			}
			
			//按需求移除一些工具
			List<String> excludeTools = (List<String>) sessionThing.doAction("getExcludeTools", actionContext);
			if(excludeTools != null) {
				for(String excludeTool:excludeTools) {
					this.removeThingByName(tools, excludeTool);
				}
			}
			
			try {
				sessionThing.save();
			} catch (Exception e) {
				Executor.debug("ChatAgent", "无法保存会话工具集（会话模型可能只读）：" + e.getMessage());
			}
			tools = sessionThing.getThing("Tools@0");
		}else if(mergeMissingTools(sessionThing, tools)) {
			// 把 Agent 模型上会话中尚缺的工具增量补进去（已存在的按名跳过、被排除的跳过）
			try {
				sessionThing.save();
			} catch (Exception e) {
				Executor.debug("ChatAgent", "无法保存会话工具集（会话模型可能只读）：" + e.getMessage());
			}
		}
		
		return tools;
	}
	
	/**
	 * 把 Agent 模型上新增但会话中尚不存在（按名称判断）的工具增量并入 Tools。
	 * 已存在的按名跳过；在 excludeTools 中的工具不添加。
	 * @return 是否新增了工具（调用方据此决定是否保存）
	 */
	private boolean mergeMissingTools(Thing sessionThing, Thing tools) {
		// Example: the agent's set holds a and b, the session already has a, and b is excluded, so
		// nothing is added and false is returned. Unnamed entries are skipped.
		Thing descriptor = thing.getDescriptor();
		Thing agent = (descriptor == null) ? null : descriptor.getThing("Agent@0");
		Thing toolSet = (agent == null) ? null : agent.getThing("ToolThingSet@0");
		if(toolSet == null) {
			return false;
		}
		List<String> excludeTools = (List<String>) sessionThing.doAction("getExcludeTools", actionContext);
		boolean added = false;
		for(Thing tool : toolSet.getChilds()) {
			String name = tool.getMetadata().getName();
			if(name == null || name.isEmpty() || hasToolNamed(tools, name)) {
				continue;
			}
			if(excludeTools != null && excludeTools.contains(name)) {
				continue;//被排除的工具不添加
			}
			if(tool.isThingByName("ToolThing")) {
				tools.addChild(new Thing(tool.getMetadata().getPath()));
			}else {
				tools.addChild(tool.detach());
			}
			added = true;
		}
		return added;
	}
	
	/** 判断 tools 的直接子节点中是否已有同名工具 */
	private boolean hasToolNamed(Thing tools, String name) {
		// Only direct children are checked, so a tool with the same name inside a nested group
		// does not count as present.
		for(Thing child : tools.getChilds()) {
			if(name.equals(child.getMetadata().getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 把预览器的工具增量并入当前会话的工具集，并入后更新工具设置。
	 *
	 * @return 是否新增了工具
	 */
	public boolean mergePreviewerTools() {
		// Any exception is logged at debug level and reported as false. The session is saved and
		// the tools are pushed to the shell or service only when something was added.
		try {
			ChatAgentPreviewer p = this.getPreviewer();
			if(p == null || p.isDisposed()) {
				return false;
			}
			Thing previewerTools = p.getTools();
			if(previewerTools == null) {
				return false;
			}
			Thing tools = this.getTools();
			if(tools == null) {
				return false;
			}
			boolean changed = this.addToolsIfAbsent(tools, previewerTools);
			if(changed) {
				try {
					this.getSessionThing().save();
				} catch (Exception e) {
					Executor.debug("ChatAgent", "保存会话工具集失败（会话模型可能只读）：" + e.getMessage());
				}
				this.updateTools();
				Executor.debug("ChatAgent", "已并入预览器工具");
			}
			return changed;
		} catch (Exception e) {
			Executor.debug("ChatAgent", "并入预览器工具失败：" + e.getMessage());
			return false;
		}
	}

	/** 把 container 下 target 中尚不存在（按 name 判断）的工具增量并入 target；组/ToolSet 递归处理。 */
	private boolean addToolsIfAbsent(Thing target, Thing container) {
		// Group, ToolSet, Tools and ToolThingSet entries are flattened: their tools are added
		// straight under target and the container itself is not added. Because findTool reads
		// target live, a tool added earlier in the same call also stops a later one with the same
		// name.
		if(target == null || container == null) {
			return false;
		}
		boolean changed = false;
		for(Thing tool : container.getChilds()) {
			if(tool == null) {
				continue;
			}
			// 组/工具集本身不当工具加，递归处理组内工具
			if(tool.isThingByName("Group") || tool.isThingByName("ToolSet")
					|| tool.isThingByName("Tools") || tool.isThingByName("ToolThingSet")) {
				if(this.addToolsIfAbsent(target, tool)) {
					changed = true;
				}
				continue;
			}
			String name = tool.getMetadata().getName();
			if(name == null) {
				continue;
			}
			// 仅按 target 的直接子节点判同名
			if(this.findTool(target, name) != null) {
				continue;
			}
			target.addChild(tool.detach());
			changed = true;
		}
		return changed;
	}

	private Thing findTool(Thing tools, String name) {
		if(tools == null || name == null) {
			return null;
		}
		for(Thing c : tools.getChilds()) {
			if(c != null && name.equals(c.getMetadata().getName())) {
				return c;
			}
		}
		return null;
	}
	
	private void removeThingByName(Thing thing, String name) {
		// Decrementing i after a removal makes the next child, which has moved into the same
		// index, get checked too. Example: children [x, x, y] with name x remove both x entries.
		// The remaining children are then searched recursively.
		for(int i=0; i<thing.getChilds().size(); i++) {
			Thing child = thing.getChilds().get(i);
			if(child.getMetadata().getName().equals(name)) {
				thing.removeChild(child);
				i--;
			}
		}
		
		for(Thing child:thing.getChilds()) {
			this.removeThingByName(child, name);
		}
	}

	public Thing getMemory() {
		Thing thing = getSessionThing();
		// Created and saved on first use, so later calls find the same Memory child.
		Thing memory = thing.getThing("Memory@0");
		if(memory == null) {
			memory = new Thing("telbedor.lang.ai.app.ChatSession/@Memory");
			memory.set("name", "Memory");
			thing.addChild(memory);
			thing.save();
		}
		
		return memory;
	}
	
	/**
	 * 设置知识库
	 * @param knowledgeBases
	 */
	public void setKnowledgeBases(String knowledgeBases) {
		// Stored on the edit Thing, not on the session, as a newline- or comma-separated list of
		// paths.
		getEditThing().set("ai_knowledgeBase", knowledgeBases);
		getEditThing().save();
	}
	
	/**
	 * 返回知识库，查找要知识库模型需要从world查询
	 * @return
	 */
	public List<Object> getKnowledgeBases() {
		List<Object> knowledgeList = new ArrayList<>();
		String ai_knowledgeBase = getEditThing().getStringBlankAsNull("ai_knowledgeBase");
		if(ai_knowledgeBase != null) {
			// Only each whole line is trimmed; the parts between commas are looked up exactly as
			// written, and paths that resolve to nothing are dropped.
			for(String entry : ai_knowledgeBase.split("[\n]")) {
				entry = entry.trim();
				for(String path:entry.split("[,]")) {
					Thing knowledgeThing = World.getInstance().getThing(path);
					if(knowledgeThing != null) {
						knowledgeList.add(knowledgeThing);
					}
				}
			}
		}
		
		return knowledgeList;
	}
	
	public String getSystemPrompt() {
		// The first Prompt with role "system" wins. Its content is returned even when blank (as
		// null), without falling back to the default prompt.
		for(Thing prompt:getSessionThing().getChilds("Prompt")) {
			if("system".equals(prompt.getString("role"))) {
				return prompt.getStringBlankAsNull("content");
			}
		}
		
		return this.getDefaultSystemPrompt();
	}
	
	public void setSystemPrompt(String content) {
		Thing systemPrompt = null;
		Thing sessionThing = getSessionThing();
		for(Thing prompt:sessionThing.getChilds("Prompt")) {
			if("system".equals(prompt.getString("role"))) {
				systemPrompt = prompt;
				break;
			}
		}
		
		// A new prompt goes to index 0 with name and role "system".
		if(systemPrompt == null) {
			systemPrompt = new Thing("telbedor.lang.ai.app.ChatSession/@Prompt");
			systemPrompt.set("name", "system");
			systemPrompt.set("role", "system");
			sessionThing.addChild(systemPrompt, 0);
		}
		systemPrompt.set("content", content);
		
		sessionThing.save();
		//更新Chat Request
		if(this.chatRequest != null && this.chatRequest.getMessages() != null) {
			for(ChatMessage message:this.chatRequest.getMessages()) {
				if(message.isSystemMessage()) {
					message.setContent(content);
					break;
				}
			}
			
			//处理系统提示中的工作空间和需求
			appendWorkspaceAndRequirementToSystemMessage();
		}
	}
	
	public abstract String getDefaultSystemPrompt();
	
	/**
	 * 获取默认工具集
	 * @return
	 */
	abstract Thing getDefaultTools();

	public void request(String content) {
		// Checked before anything is added, so a refused call leaves the conversation unchanged.
		if(chatService == null) {
			throw new ActionException("未配置聊天服务：请在 _local.telbedor.config.DefaultChatService 中配置一个模型（url / apiKey / model）后再试。");
		}
		// A request that is stopped but not yet finished does not block a new one.
		if(!this.chatRequest.isFinished() && !this.chatRequest.getStop()) {
			// 另一个请求正在执行
			throw new ActionException("AI 正在处理中，请稍后再请求。");
		}
		// The abort flag is cleared first so a previous stopChat does not cancel this request, and
		// tool calls left without results are repaired after the new user message is added.
		// Replies then come back through the listener callbacks.
		this.chatRequest.resetAborted();
		this.chatRequest.addMessage(ChatMessage.newUserMessage(content));
		// 修复因异常/中断留下的悬空工具调用
		this.chatRequest.repairOrphanToolCalls();
		this.setStatus("开始请求AI");
		chatService.requestStream(this.chatRequest);
	}
	
	/**
	 * 获取或创建ChatSession
	 * @param thing
	 * @param actionContext
	 * @return
	 */
	public static Thing getOrCreateChatSession(Thing thing, ActionContext actionContext) {
		if(thing.isThingByName("ChatSession")) {
			return thing;
		}
		
		// A path that is not yet set is built as
		// _local.chatsession.pYYYY.pMM.pDD.<name>_ChatSession_<hash of the Thing's path> and
		// stored in ai_chatsession, so later calls find the same session. The hash can be
		// negative, so the path can contain a minus sign.
		String sessionPath = thing.getStringBlankAsNull("ai_chatsession");
		if(sessionPath == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("'p'yyyy'.p'MM'.p'dd");
			sessionPath = "_local.chatsession." + sdf.format(new Date()) + "." + thing.getMetadata().getName() + "_ChatSession_" + thing.getMetadata().getPath().hashCode();
			// 写回 ai_chatsession，以便下次找回同一会话；模型只读等原因保存失败时忽略
			thing.set("ai_chatsession", sessionPath);
			try {
				thing.save();
			} catch (Exception e) {
				Executor.debug("ChatAgent", "无法在模型上保存 ai_chatsession（模型可能只读）：" + e.getMessage());
			}
		}
		
		// A missing session is taken first from the descriptor's Agent ChatSession template
		// (detached) and otherwise built from the Thing's getSessionThingTools and
		// getSessionThingPrompt actions. Either way it is saved under _local at the chosen path.
		Thing chatSession = World.getInstance().getThing(sessionPath);
		if(chatSession == null) {
			Thing descriptor = thing.getDescriptor();
			
			//看Agent是否配置了ChatSession
			Thing agent = (descriptor == null) ? null : descriptor.getThing("Agent@0");
			if(agent != null) {
				//先使用配置的ChatSession
				Thing agentChatSession = agent.getThing("ChatSession@0");
				if(agentChatSession != null) {
					chatSession = agentChatSession.detach();
				}
			}
			
			if(chatSession == null) {
				chatSession = new Thing("telbedor.lang.ai.app.ChatSession");
				Thing tools = (Thing) thing.doAction("getSessionThingTools", actionContext);
				if(tools != null) {
					chatSession.addChild(tools.detach());
				}
				String prompt = (String) thing.doAction("getSessionThingPrompt", actionContext);
				if(prompt != null) {
					Thing systemPrompt = new Thing("telbedor.lang.ai.app.ChatSession/@Prompt");
					systemPrompt.set("name", "system");
					systemPrompt.set("role", "system");
					systemPrompt.set("content", prompt);
					chatSession.addChild(systemPrompt, 0);
				}
			}
			
			chatSession.saveAs("_local", sessionPath);
		}
		
		return chatSession;
	}
	
	/**
	 * 获得可用的应用，用于显示
	 * @return
	 */
	public List<Map<String, Object>> getAvailableApps(){
		// Uses a new context rather than the agent's own, and adds each registered Thing's icon to
		// its basic info map.
		ActionContext actionContext = new ActionContext();
		Thing indexThing = World.getInstance().getThing("telbedor.lang.ai.agent.AIQuickThingIndex");
		List<Thing> thingList = TelbeDorUtils.searchRegistThings(indexThing, "child", null, actionContext);
		
		List<Map<String, Object>> apps = new ArrayList<>();
		for(Thing thing:thingList) {
			Map<String, Object> app = TelbeDorUtils.getThingBasicInfoMap(thing, false);
			app.put("icon", thing.getStringBlankAsNull("icon"));
			apps.add(app);
		}
		
		return apps;
	}
	
	/**
	 * 获得已安装的应用
	 * @return
	 */
	public List<Map<String, Object>> getInstalledApps(){
		List<Map<String, Object>> apps = new ArrayList<>();
		// Lists the Things returned by the session's getApps action, using their basic info only.
		List<Thing> thingList = (List<Thing>) getSessionThing().doAction("getApps", actionContext);
		for(Thing thing:thingList) {
			apps.add(TelbeDorUtils.getThingBasicInfoMap(thing, false));
		}
		
		return apps;
	}
	
	/**
	 * 获得应用的agent
	 * @param appPath
	 * @return
	 */
	public ChatAgent getAppAgent(String appPath) {
		Thing app = World.getInstance().getThing(appPath);
		if(app == null) {
			throw new ActionException("应用模型 " + appPath + " 不存在.");
		}
		// getChatAgent returns null only for a reference whose target can't be resolved. The
		// fallback then makes a ChatEditThingAgent for the app Thing itself, and that constructor
		// has already bound it, so the explicit bind stores the same agent again.
		ChatAgent agent = getChatAgent(app);
		if(agent == null) {
			agent = new ChatEditThingAgent(app);
			ChatAgent.bindChatAgent(app, agent);
		}
		
		return agent;
	}
	
	/**
	 * 获得应用的agent的状态
	 * @param appPath
	 * @return
	 */
	public String getAppStatus(String appPath) {
		ChatAgent agent = getAppAgent(appPath);
		return agent.getStatus();
	}
	
	/**
	 * 发送请求到应用的agent
	 * @param appPath
	 * @param request
	 */
	public void sendRequestToApp(String appPath, String request) {
		ChatAgent agent = getAppAgent(appPath);
		agent.request(request);
	}

	/**
	 * 检查指定的 Agent 是否已经在会话中
	 * @param subAgent Agent 的 Thing 对象
	 * @return 如果已存在返回 true
	 */
	@SuppressWarnings("unchecked")
	public boolean hasSubAgent(Thing subAgent) {
		if(subAgent == null) {
			return false;
		}
		// Only ChatAgentReference apps are checked, and they are compared by the path of the Thing
		// each one resolves to.
		List<Thing> appList = (List<Thing>) getSessionThing().doAction("getApps", actionContext);
		for(Thing app : appList) {
			if(app.isThingByName("telbedor.lang.ai.app.ChatAgentReference")) {
				Thing agentThing = (Thing) app.doAction("getAgentThing", actionContext);
				if(agentThing != null && agentThing.getMetadata().getPath().equals(subAgent.getMetadata().getPath())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 将 Agent 添加为子 Agent（通过创建 ChatAgentReference）
	 * @param subAgent 子 Agent 的 Thing 对象
	 * @return 新创建的 ChatAgentReference 路径，如果已存在或失败则返回 null
	 */
	public String addSubAgent(Thing subAgent) {
		if(subAgent == null) {
			return null;
		}
		
		// 检查是否已存在
		if(hasSubAgent(subAgent)) {
			return null;
		}
		
		String name = subAgent.getMetadata().getName();
		String label = subAgent.getMetadata().getLabel();
		String description = null;
		
		// The path depends only on the current date, the sub-agent's name and the hash of this
		// agent's path. The description is always stored as null.
		SimpleDateFormat sdf = new SimpleDateFormat("'p'yyyy'.p'MM'.p'dd");
		String path = "_local.chatsession." + sdf.format(new Date()) + "." + name + "_App_" + thing.getMetadata().getPath().hashCode();
		
		// 创建 ChatAgentReference
		Thing app = new Thing("telbedor.lang.ai.app.ChatAgentReference");
		app.put("agentThing", subAgent.getMetadata().getPath());
		app.put("name", name);
		app.put("label", label);
		app.put("description", description);
		app.saveAs("_local", path);
		
		// 添加到 apps 列表
		Thing sessionThing = getSessionThing();
		String apps = sessionThing.getStringBlankAsNull("apps");
		// Paths are appended to the newline-separated "apps" list; an empty list starts with the
		// new path alone.
		if(apps == null) {
			apps = path;
		} else {
			apps += "\n" + path;
		}
		sessionThing.put("apps", apps);
		SaveThingUtils.save(sessionThing);
		
		// 同步到 Shell UI（如果 UI 存在）
		if(this.shell != null && !this.shell.isDisposed()) {
			this.shell.reloadApps();
		}
		
		return path;
	}

	@SuppressWarnings("unchecked")
	public String createApp(String descriptor, String name, String label, String description, String requirement, Map<String, Object> params) {
		SimpleDateFormat sdf = new SimpleDateFormat("'p'yyyy'.p'MM'.p'dd");
		// The descriptor path names a quick Thing whose getThing action supplies the prototype,
		// and the new app is a Thing made from that prototype's path.
		String path = "_local.chatsession." + sdf.format(new Date()) + "." + name + "_App_" + this.thing.getMetadata().getPath().hashCode();
		Thing quickThing = World.getInstance().getThing(descriptor);
		Thing thing = (Thing) quickThing.doAction("getThing", actionContext);
		
		Thing app = new Thing(thing.getMetadata().getPath());
		// params are copied first, so the name, label and description set below replace any keys
		// with the same name.
		if(params != null){
			app.getAttributes().putAll(params);
		}
		app.put("name", name);
		app.put("label", label);
		app.put("description", description);
		app.saveAs("_local", path);
		
		// init runs only after the app has been saved under its path.
		quickThing.doAction("init", actionContext, new Object[] {"thing", app});
		
		Thing sessionThing = getSessionThing();
		String apps = sessionThing.getStringBlankAsNull("apps");
		if(apps == null) {
			apps = path;
		}else {
			apps = apps + "\n" + path;
		}
		
		sessionThing.put("apps", apps);
		SaveThingUtils.save(sessionThing);
		
		//如果设置了需求，则发送给应用进行处理
		if(requirement != null && !requirement.isEmpty()) {
			this.getAppAgent(path).request(requirement);
		}
		
		// 同步到 Shell UI（如果 UI 存在）
		if(this.shell != null && !this.shell.isDisposed()) {
			this.shell.reloadApps();
		}
		
		return path;
	}

	/**
	 * 删除应用引用
	 * 注意：这里删除的是 ChatSession 的 apps 属性中的引用列表，不是真正删除文件
	 * @param app 应用 Thing 对象
	 */
	public void removeApp(Thing app) {
		if(app == null) {
			return;
		}
		
		Thing sessionThing = getSessionThing();
		String apps = sessionThing.getStringBlankAsNull("apps");
		if(apps == null) {
			return;
		}
		
		String appPath = app.getMetadata().getPath();
		StringBuilder sb = new StringBuilder();
		// Every entry equal to the app's path is dropped, so duplicate entries go too. Example:
		// "a\nb\na" without a becomes "b". Removing the last app leaves an empty string.
		for(String path : apps.split("[\n]")) {
			if(!appPath.equals(path)) {
				if(sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(path);
			}
		}
		
		sessionThing.put("apps", sb.toString());
		sessionThing.save();
	}
}
