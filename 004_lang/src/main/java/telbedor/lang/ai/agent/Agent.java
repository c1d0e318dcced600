/*
 * Declares what an AI agent must provide as it works on an edit thing. It sends chat requests
 * through a ChatService and applies model responses to things. It tells AgentListener instances
 * about updates, exceptions and completion. The default methods share common work on the edit
 * thing: reading its knowledge base list, and creating on demand the Agent child that holds tools,
 * session data and memory. Feeders and target agent feeders let outside steps move the agent
 * forward. The two mode constants pick breadth-first or depth-first generation.
 */
package telbedor.lang.ai.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.agent.assistant.PromptAssistant;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.stage.Stage;

public interface Agent {
	//广度优先，一次性分析生成出上抽象级别所有的事物，再继续生成下一级别的描述
	//先假设在父级没有需事物或子级事物的情况下，按深度优先生成事物后一层层的往上合并。
	public static final byte MODE_BREADTH_FIRST = 0;
	//深度优先，优先对细节事物，展开到最后，再一层层的往上合并。
	public static final byte MODE_DEEP_FIRST = 1;
	
	public ActionContext getActionContext();
	public int getNextReqId();
	public void execute();
	public void stop();
	public Thing getEditThing();
	/**
	 * 当前正在分析和构建的事物
	 * @return
	 */
	public Thing getCurrentThing();
	/**
	 * 代理事物，用于描述这个代理，和存放这个代理的记忆、工具等信息
	 * @return
	 */
	public Thing getAgentThing();
	/**
	 * 更新事物属性
	 * @param thing
	 * @param response
	 */
	public void update(Thing thing, ChatResponse response);
	public void confirmUpdate(String name);
	public String getUUID();
	public long getLastActiveTime();
	public String getGenerateType(Thing thing);
	public ChatService getChatService();
	public void setChatServiceThing(Thing chatService);
	public Thing getChatServiceThing();
	/**
	 * 根据事物创建任务执行器
	 * @param thing
	 * @return
	 */
	public ChatTaskExecutor createChatTaskExecutor(Thing thing);
	/**
	 * 根据事物和指定的执行器事物创建任务执行器
	 * @param thing
	 * @param executorThing
	 * @return
	 */
	public ChatTaskExecutor createChatTaskExecutor(Thing thing, Thing executorThing);
	public ChatTaskExecutor createConsistencyTaskExecutor(Thing thing);
	public void setChatTaskExecutor(ChatTaskExecutor chatTaskExecutor);
	public ChatTaskExecutor getChatTaskExecutor();
	public ChatListener getAgentChatListener();
	public void addListener(AgentListener listener);
	public void removeListener(AgentListener listener);
	/**
	 * AgentChatListener.onToolCalls forwards here and passes this result back to the chat service
	 * unchanged.
	 */
	public boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response);
	/**
	 * 判断事物是需要处理
	 * @param thing
	 * @return
	 */
	public boolean isNeedGenerate(Thing thing);
	/**
	 * 判断当前事物需要处理
	 * @param thing
	 * @return
	 */
	public boolean isNeedGenerate();
	/**
	 * By default no assistant tasks exist, and the empty list returned cannot be modified.
	 */
	public default List<Thing> getAssistantTasks(Thing editThing, String... generateTypes){
		return Collections.emptyList();
	}
	public default List<TargetAgentFeeder> getTargetAgentFeeders(){
		return Collections.emptyList();
	}
	/**
	 * Gives assistantName to every target feeder whose source generate type matches.
	 * sourceGenerateType must not be null, because equals is called on it. With the default empty
	 * feeder list this does nothing.
	 */
	public default void feedTargetAgent(String sourceGenerateType, String assistantName) {
		if(this.getTargetAgentFeeders() != null) {
			for(TargetAgentFeeder feeder : this.getTargetAgentFeeders()) {
				if(sourceGenerateType.equals(feeder.getSourceGenerateType())) {
					feeder.feed(assistantName);
				}
			}
		}
	}
	
	public byte getMode();
	public void setMode(byte mode);
	public void stopChatRequest();
	public void setAgentAssistant(Thing assistantThing);
	public Thing getAgentAssistant();
	public void request(ChatAssistant chatAssist, ChatRequest chatRequest, Thing thing);
	public void addChatContext(String contextName, String role, String content);
	public boolean isAutoCreateRole();
	public void setAutoCreateRole(boolean autoCreateRole);
	public boolean isAutoCheck();
	public void setAutoCheck(boolean autoCheck);
	public boolean isExecuting();
	public boolean isAutoRetry();
	public void setAutoRetry(boolean autoRetry);
	public void correctXML(ChatAssistant chatAssist, String xml, String errorMessage);
	/**
	 * By default this does nothing, so JSON correction has effect only where an implementation
	 * overrides it.
	 */
	public default void correctJSON(ChatAssistant chatAssist, String json, String errorMessage) {
	}
	public void clearContext();
	public void appendSystemMessage(String content);
	public ChatContext getChatContext();
	public ChatContext getChatContext(String name);
	public Set<String> getChatContextNames();
	public List<AgentListener> getListeners();
	public boolean fireBeforeExecute(Thing thing);
	public void fireException(Exception e);
	public void fireThingUpdated(Thing thing, ChatResponse response, String generateType);
	public boolean ai_execute(Thing thing, boolean ai_check);
	public void setRole(String role);
	public String getRole();
	/**
	 * 是否允许覆盖事物角色
	 * @param thing
	 */
	public boolean isOverwriteRole(Thing thing);
	public void fireFinished(boolean success);
	public default void fireCheckFinished() {
		
	}
	/**
	 * 是否需要一致性的检查和整理处理
	 * @param thing
	 * @return
	 */
	public boolean isNeedGenerateConsistency(Thing thing);
	public ChatAssistant getLastAssistant();
	public void setLastAssistant(ChatAssistant assistant);
	public void setPreviewer(AgentPreviewer previewer);
	public AgentPreviewer getPreviewer();
	/**
	 * 是否有代理的ChatTaskExecutor
	 * @return
	 */
	public default boolean hasProxyAgentChatTaskExecutor() {
		return false;
	}
	/**
	 * 获取可用的任务执行器
	 * @param mustExecutor 必须有的任务执行器
	 * @return
	 */
	public List<Thing> getAvailableChatTaskExecutors(Thing mustExecutor);
	/**
	 * 根据事物获取相应的任务执行器事物
	 * @param assistantThing
	 * @return
	 */
	public Thing getChatTaskExecutorThing(Thing assistantThing);
	/**
	 * 根据名称获取对应任务执行器事物
	 * @param executorName
	 * @return
	 */
	public Thing getChatTaskExecutorThing(String executorName);
	
	public void execute(String name, String path);
	/**
	 * 获取需求列表文本信息列表
	 * @param thing 当前事物
	 * @return 文本信息列表
	 */	
	public String getRequirementList(PromptAssistant assistant, Thing thing, int depth, int count, boolean level);
	public boolean isSuccess();
	public Exception getException();
	
	public void addFeeder(AgentFeeder feeder);
	public List<AgentFeeder> getFeeders();
	public void checkFeed();
	/**
	 * 添加反馈信息
	 * @param name
	 * @param content
	 * @param time
	 * @return
	 */
	public Feedback addFeedback(String name, Object content, Date time);
	public List<Feedback> getFeedbackList();
	/**
	 * 设置角色事物
	 * @param roleProfile
	 */
	public void setRoleProfile(RoleProfile roleProfile);
	/**
	 * 获取角色事物
	 * @return
	 */
	public RoleProfile getRoleProfile();
	/**
	 * 获取Agent以Map形式的存放的数据
	 * @param key
	 * @return
	 */
	public Object getData(String key);
	/**
	 * 以Map形式存放数据到Agent中
	 * @param key
	 * @param data
	 */
	public void setData(String key, Object data);
	
	public List<Thing> getSelectThings();
	/**
	 * 设置Agent的事物选择器
	 * @param agentThingSelector
	 */
	public void setAgentThingSelector(AgentThingSelector agentThingSelector);
	public AgentThingSelector getAgentThingSelector();
	public AgentKnowledge getAgentKnowledge();
	/**
	 * 获取Agent所在的stage
	 * @return
	 */
	public Stage getStage();	
	public List<ChatMessage> getLastChatMessages();
	/**
	 * 通知界面事物已经被更新
	 * @param thing
	 */
	public void fireThingUpdated(Thing thing);
	public void fireThingAdded(Thing thing);
	public void fireThingRemoved(Thing thing);
	public void fireRefreshShell();
	
	/**
	 * By default no last request is kept, so callers must handle null.
	 */
	public default ChatRequest getLastChatRequest() {
		return null;
	}
	/**
	 * 获取知识库列表
	 * @return
	 */
	public default List<Object> getKnowledgeBases(){
		// Reads the ai_knowledgeBase attribute of the edit thing; a blank value gives an empty
		// list. Each line is trimmed and then split on commas, and each entry is resolved as a
		// thing path in the World. Entries that resolve to no thing are skipped. For example,
		// "a.KB1,a.KB2\na.KB3" gives up to three entries.
		List<Object> knowledgeList = new ArrayList<>();
		String ai_knowledgeBase = this.getEditThing().getStringBlankAsNull("ai_knowledgeBase");
		if(ai_knowledgeBase != null) {
			for(String paths : ai_knowledgeBase.split("[\n]")) {
				paths = paths.trim();
				for(String path : paths.split("[,]")) {
					Thing knowledgeThing = World.getInstance().getThing(path);
					if(knowledgeThing != null) {
						// Each knowledge entry is a plain map with name, label, description and
						// path. The label holds the same metadata name as name.
						Map<String, Object> knowledge = new HashMap<>();
						knowledge.put("name", knowledgeThing.getMetadata().getName());
						knowledge.put("label", knowledgeThing.getMetadata().getName());
						knowledge.put("description", knowledgeThing.getMetadata().getDescription());
						knowledge.put("path", knowledgeThing.getMetadata().getPath());
						knowledgeList.add(knowledge);
					}
				}
			}
		}
		
		return knowledgeList;
	}
	/**
	 * Finds the edit thing's Agent@0 child, creating it if it is missing. Then it finds the
	 * Tools@0 child under it. If there is no Tools child, it detaches the default tools prototype
	 * from the World, attaches it under Agent and saves the edit thing, so later calls find the
	 * stored tools.
	 */
	public default Thing getTools(){
		Thing thing = this.getEditThing();
		World world = World.getInstance();
		
		Thing agent = thing.getThing("Agent@0");
		if(agent == null) {
			agent = new Thing("telbedor.lang.ai.agent.AgentDocument/@Agent");
			thing.addChild(agent);
		}
		
		Thing tools = agent.getThing("Tools@0");
		if(tools == null) {
			tools = world.getThing("telbedor.swt.xwidgets.prototypes.AIChatAppDefaultTools");
			// The detached result is attached, not the thing returned by the World lookup.
			tools = tools.detach();
			agent.addChild(tools);
			thing.save();
		}
		
		return tools;
	}
	/**
	 * Returns the Agent@0 child of the edit thing. When the child is missing it is created and the
	 * edit thing is saved at once.
	 */
	public default Thing getSessionThing() {
		Thing thing = this.getEditThing();
		
		Thing agent = thing.getThing("Agent@0");
		if(agent == null) {
			agent = new Thing("telbedor.lang.ai.agent.AgentDocument/@Agent");
			thing.addChild(agent);
			
			thing.save();
		}
		
		return agent;
	}
	/**
	 * Finds or creates the Agent@0 child, then finds or creates its Memory@0 child named "Memory".
	 * The save runs only in the branch that creates Memory.
	 */
	public default Thing getMemory() {
		Thing thing = this.getEditThing();
		
		Thing agent = thing.getThing("Agent@0");
		if(agent == null) {
			agent = new Thing("telbedor.lang.ai.agent.AgentDocument/@Agent");
			thing.addChild(agent);
		}
		
		Thing memory = agent.getThing("Memory@0");
		if(memory == null) {
			memory = new Thing("telbedor.lang.ai.app.ChatSession/@Memory");
			memory.set("name", "Memory");
			agent.addChild(memory);
			
			thing.save();
		}
		
		return memory;
	}

}
