/*
 * Holds the state of one exchange with a chat service: the ordered message list, per-request data
 * and parameters, the accumulated response, and stop and abort flags that are passed on to the
 * tool executor and the chat future. Messages come in through addMessage, which folds consecutive
 * same-role messages into one, or through the list setters. Streamed chunks come in through
 * addResponse, which needs chatService set first. Callers can shrink the list with
 * setCompressedContext or removeMessageByMaxTokens, check tool-call pairing with
 * validateToolCalls, and rewrite the list with repairOrphanToolCalls, which first runs
 * repairToolCallArguments against the service's tool JSON. getMessageMapList and the two JSON
 * getters then serialize the list.
 */
package telbedor.lang.ai.chat;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import telbedor.lang.ui.RecordingUIComponentFactory;
import telbedor.lang.ui.UIComponentFactory;
import telbedor.lang.util.JacksonFormator;

/**
 * 聊天请求类
 * 
 * <p>用于封装与AI聊天服务进行交互所需的所有数据和配置</p>
 * <p>包含消息列表、请求参数、响应结果、执行状态等信息</p>
 * <p>支持消息合并、上下文压缩、工具调用等高级功能</p>
 * 
 */
public class ChatRequest {
	/** 消息列表 */
	List<ChatMessage> messages = new ArrayList<ChatMessage>();
	/**请求会话中存放的数据*/
	Map<String, Object> dataMap = new HashMap<String, Object>();
	/** 请求来源 */
	Object source;
	/** 聊天响应 */
	ChatResponse response;
	/** 聊天服务 */
	ChatService chatService;
	
	/** 请求数据 */
	Object data;
	/**
	 * 是否正在流式响应中，streaming时无效
	 */
	boolean finished = true;
	
	/**
	 * 是否正在思考中
	 */
	boolean thinking = true; 
	
	/**
	 * 流式时最大token数
	 */
	private Integer maxTokens;
	
	/**
	 * Receives stop() from setStop(true); a future assigned after a stop was requested is not
	 * stopped automatically.
	 */
	ChatFuture chatFuture;
	
	/**
	 * 是否要求停止此请求
	 */
	boolean stop = false;
	
	/**
	 * Base factory shared by the request; getUiComponentFactory(ChatMessage) wraps it per message
	 * so that UI events are also recorded on that message.
	 */
	UIComponentFactory uiComponentFactory;
	
	/**
	 * Receives stop() from setStop(true), before the chat future does.
	 */
	ToolExecutor toolExecutor;
	
	/**
	 * ChatRequest的所有者
	 */
	Object owner;
	
	/** 请求中止标识，用于中断流式请求 */
	volatile boolean aborted = false;
	
	/** 请求参数 */
	Map<String, Object> requestParameters = null;
	
	/**
	 * 默认构造函数
	 * 
	 * <p>创建一个空的聊天请求实例</p>
	 */
	public ChatRequest() {
		
	}
	
	/**
	 * 带初始消息列表的构造函数
	 * 
	 * <p>使用指定的消息列表创建聊天请求实例</p>
	 * 
	 * @param messages 初始消息列表
	 */
	public ChatRequest(List<ChatMessage> messages) {
		// The given list is kept, not copied, so addMessage, compression and repair change the
		// caller's list, and it must support add and remove.
		this.messages = messages;
	}
	
	/**
	 * 获取聊天服务
	 * 
	 * @return 聊天服务实例
	 */
	public ChatService getChatService() {
		return chatService;
	}

	/**
	 * 设置聊天服务
	 * 
	 * @param chatService 聊天服务实例
	 */
	public void setChatService(ChatService chatService) {
		this.chatService = chatService;
	}
	
	public Object getOwner() {
		return owner;
	}

	public void setOwner(Object owner) {
		this.owner = owner;
	}
	
	
	/**
	 * 添加消息到消息列表
	 * 
	 * <p>如果新消息与最后一条消息角色相同，则尝试合并内容</p>
	 * 
	 * @param chatMessage 要添加的消息
	 */
	public void addMessage(ChatMessage chatMessage) {
		// Merging depends only on the role of the last message: assistant followed by assistant
		// becomes one message, while tool followed by tool stays as two, because each tool message
		// answers its own tool_call_id. An empty list always appends.
		if(!messages.isEmpty() && messages.get(messages.size() - 1).getRole().equals(chatMessage.role)) {
			//tool消息不合并
			if(!"tool".equals(chatMessage.role)) {
				ChatMessage last = messages.get(messages.size() - 1);
				//深度合并，避免重复content/reasoningContent，并合并toolCalls（按id去重）
				mergeSameRoleMessage(last, chatMessage);
			}else {
				messages.add(chatMessage);
			}
		}else {
			messages.add(chatMessage);
		}
	}

	/**
	 * 合并相同角色消息
	 * 当新消息与最后一条消息角色相同时，智能合并内容、推理内容和工具调用
	 * 
	 * @param target 目标消息（最后一条消息）
	 * @param source 源消息（新添加的消息）
	 */
	private void mergeSameRoleMessage(ChatMessage target, ChatMessage source) {
		// Adding the same instance twice would otherwise double its content.
		if(target == source) return;
		// 合并 content（避免重复）
		String oldContent = target.getContent();
		String newContent = source.getContent();
		// Content is joined with a newline only when it differs: last 'A' plus new 'B' gives
		// 'A\nB', while 'A' plus 'A' stays 'A'. Null or empty new content leaves the target
		// unchanged.
		if(newContent != null && !newContent.isEmpty()) {
			if(oldContent == null || oldContent.isEmpty()) {
				target.setContent(newContent);
			} else if(!newContent.equals(oldContent)) {
				target.setContent(oldContent + "\n" + newContent);
			}
		}
		
		// 合并 reasoning_content（避免重复）
		String oldReasoning = target.getReasoningContent();
		String newReasoning = source.getReasoningContent();
		// Reasoning text follows the same rule as content.
		if(newReasoning != null && !newReasoning.isEmpty()) {
			if(oldReasoning == null || oldReasoning.isEmpty()) {
				target.setReasoningContent(newReasoning);
			} else if(!newReasoning.equals(oldReasoning)) {
				target.setReasoningContent(oldReasoning + "\n" + newReasoning);
			}
		}
		
		//将source的tool_calls内容设置到target(需要按照id去重)
		if(source.getToolCalls() != null && !source.getToolCalls().isEmpty()){
			if(target.getToolCalls() == null){
				target.setToolCalls(new ArrayList<ToolCall>());
			}
			// Tool calls are appended in source order, and one whose id already appears in the
			// target is skipped. Calls with a null id are never treated as duplicates and are
			// always added.
			for(ToolCall tc : source.getToolCalls()){
				if(tc == null) continue;
				boolean exists = false;
				if(tc.getId() != null){
					for(ToolCall exist: target.getToolCalls()){
						if(exist == null) continue;
						if(tc.getId().equals(exist.getId())){
							exists = true;
							break;
						}
					}
				}
				if(!exists){
					target.getToolCalls().add(tc);
				}
			}
		}
	}
	
	public UIComponentFactory getUiComponentFactory() {
		return uiComponentFactory;
	}
	
	/**
	 * Returns the shared factory unwrapped when there is no factory or no owner. Otherwise each
	 * call returns a new recording wrapper whose events go to owner.addUiEvent; they later appear
	 * as uiEvents in getSessionMessagesJson.
	 */
	public UIComponentFactory getUiComponentFactory(ChatMessage owner) {
		if(uiComponentFactory == null || owner == null) {
			return uiComponentFactory;
		}
		return new RecordingUIComponentFactory(uiComponentFactory, new Consumer<Map<String,Object>>() {

			@Override
			public void accept(Map<String, Object> event) {
				owner.addUiEvent(event);
			}
			
		});
	}

	public void setUiComponentFactory(UIComponentFactory uiComponentFactory) {
		this.uiComponentFactory = uiComponentFactory;
	}

	/**
	 * 添加消息列表
	 * 
	 * @param messages 要添加的消息列表
	 */
	public void addMessages(List<ChatMessage> messages) {
		// Appends the messages as they are, without the same-role merging that addMessage applies.
		this.messages.addAll(messages);
	}
	
	/**
	 * 获取最后一条消息
	 * 
	 * @return 最后一条消息，如果列表为空则返回null
	 */
	public ChatMessage getLastMessage() {
		if(!messages.isEmpty()) {
			return messages.get(messages.size() - 1);
		}
		return null;
	}

	public boolean getStop() {
		return stop;
	}

	/**
	 * Only a true value is passed on to the tool executor and chat future; setting false just
	 * clears the flag and restarts nothing.
	 */
	public void setStop(boolean stop) {
		this.stop = stop;
		if(stop && toolExecutor != null){
			toolExecutor.stop();
		}
		if(stop && chatFuture != null) {
			chatFuture.stop();
		}
	}
	
	/**
	 * 检查请求是否已被中止
	 * 
	 * @return 如果请求已中止返回true，否则返回false
	 */
	public boolean isAborted() {
		return aborted;
	}
	
	/**
	 * 中止当前请求
	 * 将aborted标识设为true，并触发setStop方法停止相关组件
	 */
	public void abort() {
		// aborted is volatile so another thread reading it sees the change; setStop then stops the
		// executor and the future.
		this.aborted = true;
		setStop(true);
	}
	
	/**
	 * 重置中止状态
	 * 将aborted和stop标识都重置为false，用于重新发送请求
	 */
	public void resetAborted() {
		// Clears the fields directly rather than through setStop, so no component is notified.
		this.aborted = false;
		this.stop = false;
	}

	public void setChatFuture(ChatFuture chatFuture) {
		this.chatFuture = chatFuture;
	}
	
	public ChatFuture getChatFuture() {
		return this.chatFuture;
	}
	
	/**
	 * 判断请求是否已完成
	 * 
	 * @return 如果请求已完成返回true，否则返回false
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * 设置请求完成状态
	 * 
	 * @param finished 是否完成
	 */
	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * 设置会话数据
	 * 
	 * @param key 数据键
	 * @param value 数据值
	 */
	public void setData(String key, Object value) {
		// Stored in dataMap, separate from the single object held by setData(Object) and
		// getData().
		dataMap.put(key, value);
	}
	
	/**
	 * 获取会话数据
	 * 
	 * @param key 数据键
	 * @return 数据值
	 */
	public Object getData(String key) {
		return dataMap.get(key);
	}
	
	/**
	 * 获取会话数据映射
	 * 
	 * @return 数据映射
	 */
	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	/**
	 * 设置会话数据映射
	 * 
	 * @param data 数据映射
	 */
	public void setDataMap(Map<String, Object> data) {
		// A null map is ignored and the existing map is kept, so getData and setData(String,
		// Object) never meet a null map.
		if(data != null) {
			this.dataMap = data;
		}
	}
	
	/**
	 * 获取请求参数
	 * 
	 * @return 请求参数
	 */
	public Map<String, Object> getRequestParameters() {
		return requestParameters;
	}

	/**
	 * 设置请求参数
	 * 
	 * @param requestParameters 请求参数
	 */
	public void setRequestParameters(Map<String, Object> requestParameters) {
		this.requestParameters = requestParameters;
	}
	
	/**
	 * 设置请求参数
	 * 
	 * @param key 参数键
	 * @param value 参数值
	 */
	public void setRequestParameter(String key, Object value) {
		if(requestParameters == null) {
			// Created lazily on the first put; getRequestParameters returns null until then.
			requestParameters = new HashMap<String, Object>();
		}
		requestParameters.put(key, value);
	}
	
	/**
	 * 获取请求参数
	 * 
	 * @param key 参数键
	 * @return 参数值
	 */
	public Object getRequestParameter(String key) {
		if(requestParameters == null) {
			return null;
		}
		return requestParameters.get(key);
	}
	
	/**
	 * 获取消息列表
	 * 
	 * @return 消息列表
	 */
	public List<ChatMessage> getMessages() {
		return messages;
	}
	
	/**
	 * 使用压缩后的内容更新上下文，确保丢弃未压缩的旧消息
	 * 
	 * <p>保留系统消息，将其余旧消息替换为一条包含压缩内容的用户消息</p>
	 * <p>不保留最近的消息</p>
	 * 
	 * @param context 压缩后的内容
	 */
	public void setCompressedContext(String context) {
		// keepRecent 0 drops every non-system message, leaving the system messages plus the
		// summary message.
		setCompressedContext(context, 0);
	}
	
	/**
	 * 使用压缩后的内容更新上下文，支持自定义保留消息数量
	 * 
	 * <p>将除最近N条消息外的所有旧消息替换为一条包含压缩内容的用户消息</p>
	 * <p>系统消息始终保留，最近N条消息完整保留（包含工具调用）</p>
	 * 
	 * @param context 压缩后的内容
	 * @param keepRecent 保留最近N条消息，0表示不保留最近消息
	 */
	public void setCompressedContext(String context, int keepRecent) {
		List<ChatMessage> systemMessages = new ArrayList<ChatMessage>();
		List<ChatMessage> recentMessages = new ArrayList<ChatMessage>();
		
		// 从后往前收集最近的N条非系统消息
		int recentCount = 0;
		// Walking backwards and inserting at index 0 keeps the retained messages in their original
		// order. Example: [S, U1, A1, U2, A2] with keepRecent 2 keeps [U2, A2] and ends as [S,
		// summary, U2, A2].
		for (int i = messages.size() - 1; i >= 0; i--) {
			ChatMessage msg = messages.get(i);
			if (msg.isSystemMessage()) {
				continue;
			}
			if (recentCount < keepRecent) {
				recentMessages.add(0, msg);
				recentCount++;
			}
		}
		
		// 收集系统消息
		for (ChatMessage msg : messages) {
			// System messages are kept from wherever they stood, and all of them move ahead of the
			// summary.
			if (msg.isSystemMessage()) {
				systemMessages.add(msg);
			}
		}
		
		messages.clear();
		messages.addAll(systemMessages);
		// A null or blank summary adds no message, so only the system and recent messages remain.
		if (context != null && !context.trim().isEmpty()) {
			messages.add(ChatMessage.newUserMessage("上下文已经压缩，请根据下面已压缩的内容继续会话。压缩后的上下文如下：\n" + context));
		}
		messages.addAll(recentMessages);
		// The previous response no longer matches the rewritten list, so it is discarded.
		response = null;
	}
	
	/**
	 * 获取消息列表表示的Map
	 * 
	 * @return 消息列表表示的Map
	 */
	public List<Map<String, Object>> getMessageMapList(){
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		for(ChatMessage message : messages) {
			Map<String, Object> msg = new HashMap<String, Object>();
			msg.put("role", message.getRole());
			// Uses getRequestContent rather than getContent; null name or reasoning values are
			// still put into the map as null entries.
			msg.put("content", message.getRequestContent());
			msg.put("name", message.getName());
			msg.put("reasoning_content", message.getReasoningContent());
			if(message.isToolMessage()) {
				// tool_call_id is written only for tool messages, and tool_calls only when the
				// list is non-empty.
				msg.put("tool_call_id", message.getToolCallId());
			}
			if(message.getToolCalls() != null && !message.getToolCalls().isEmpty()) {
				List<Map<String, Object>> toolCalls = new ArrayList<Map<String,Object>>();
				for(ToolCall toolCall : message.getToolCalls()) {
					toolCalls.add(toolCall.toMapData());
				}
				msg.put("tool_calls", toolCalls);
			}
			list.add(msg);
		}
		return list;
	}
	
	/**
	 * 获取消息列表JSON字符串
	 * 
	 * @return 消息列表JSON字符串
	 * @throws Exception 异常
	 */
	public String getMessagesJson() throws Exception{
		List<Map<String, Object>> list = getMessageMapList();
		return JacksonFormator.formatObject(list, true);
	}
	
	/**
	 * 获取完整会话消息JSON（包含id和uiEvents）
	 */
	public String getSessionMessagesJson() throws Exception{
		List<Map<String, Object>> list = getMessageMapList();
		// Index i of list matches messages because getMessageMapList builds one map per message in
		// the same order.
		for(int i = 0; i < list.size() && i < messages.size(); i++) {
			ChatMessage message = messages.get(i);
			list.get(i).put("id", message.getId());
			List<Map<String, Object>> uiEvents = message.getUiEvents();
			if(uiEvents != null && !uiEvents.isEmpty()) {
				list.get(i).put("uiEvents", uiEvents);
			}
		}
		return JacksonFormator.formatObject(list, true);
	}
	
	/**
	 * 设置消息列表
	 * 
	 * @param messages 消息列表
	 */
	public void setMessages(List<ChatMessage> messages) {
		this.messages = messages;
	}

	/**
	 * 获取聊天响应
	 * 
	 * @return 聊天响应
	 */
	public ChatResponse getResponse() {
		return response;
	}

	/**
	 * 设置聊天响应
	 * 
	 * @param response 聊天响应
	 */
	public void setResponse(ChatResponse response) {
		this.response = response;
	}
	
	public void addResponse(ChatResponse response) {
		// chatService must be set before this call. The thinking flag carries across chunks: the
		// first choice of each chunk is parsed with the state left by the previous chunk. Chunks
		// with no choices skip this parsing.
		if(chatService.isNeedParseThinkContent() && !response.getChoices().isEmpty()) {
			ChatMessage message = response.getChoices().get(0);
			thinking = message.parseThinking(thinking);
		}
		
		// The first chunk becomes the response; later chunks are merged into it by
		// ChatResponse.addResponse.
		if(this.response == null) {
			this.response = response;
		}else {
			this.response.addResponse(response);
		}
	}

	/**
	 * 获取请求来源
	 * 
	 * @return 请求来源
	 */
	public Object getSource() {
		return source;
	}

	/**
	 * 设置请求来源
	 * 
	 * @param source 请求来源
	 */
	public void setSource(Object source) {
		this.source = source;
	}

	/**
	 * 设置请求数据
	 * 
	 * @param data 请求数据
	 */
	public void setData(Object data) {
		this.data = data;
	}
	
	/**
	 * 获取请求数据
	 * 
	 * @return 请求数据
	 */
	public Object getData() {
		return data;
	}
	
	/**
	 * 获取最后一条用户消息的内容
	 * 
	 * @return 最后一条用户消息的内容，如果没有则返回null
	 */
	public String getLastUserContent() {
		// Scans from the end, so the newest user message wins; returns null when there is no user
		// message.
		for(int i=messages.size() - 1; i>=0; i--) {
			if(messages.get(i).isUserMessage()) {
				return messages.get(i).getContent();
			}
		}
		return null;
	}
	
	/**
	 * 获取最后一条用户消息
	 * 
	 * @return 最后一条用户消息，如果没有则返回null
	 */
	public ChatMessage getLastUserMessage() {
		for(int i=messages.size() - 1; i>=0; i--) {
			if(messages.get(i).isUserMessage()) {
				return messages.get(i);
			}
		}
		return null;
	}

	/**
	 * 获取最大令牌数
	 * 
	 * @return 最大令牌数
	 */
	public Integer getMaxTokens() {
		return maxTokens;
	}

	/**
	 * 设置最大令牌数
	 * 
	 * @param maxTokens 最大令牌数
	 */
	public void setMaxTokens(Integer maxTokens) {
		this.maxTokens = maxTokens;
	}
	
	/**
	 * maxTokens is taken in units of 1024, and trimming stops at 80 percent: maxTokens 8 gives
	 * 8192 and a threshold of 6553.6 estimated tokens. A value of zero or less, or an empty list,
	 * does nothing.
	 */
	public void removeMessageByMaxTokens(int maxTokens) {
		if(maxTokens <= 0 || messages.isEmpty()) {
			return;
		}
		int maxTokenCount = maxTokens * 1024;
		double threshold = maxTokenCount * 0.8;
		
		// Removes from the front, re-estimating the whole list on each pass; the first message is
		// dropped even when it is a system message.
		while(!messages.isEmpty() && estimateTotalTokens() > threshold) {
			ChatMessage oldest = messages.get(0);
			// A user message followed by an assistant message is removed as a pair, so the list
			// does not start with a reply to a question that is gone.
			if(oldest.isUserMessage() && messages.size() > 1) {
				ChatMessage next = messages.get(1);
				if(next.isAssistantMessage()) {
					messages.remove(0);
					messages.remove(0);
					continue;
				}
			}
			messages.remove(0);
		}
	}
	
	private int estimateTotalTokens() {
		int total = 0;
		for(ChatMessage message : messages) {
			total += estimateMessageTokens(message);
		}
		return total;
	}
	
	private int estimateMessageTokens(ChatMessage message) {
		return estimateMessageTokensFull(message);
	}
	
	/**
	 * 估算单条消息的完整Token数，包含content、toolCalls、reasoningContent等所有部分
	 * 
	 * @param message 消息
	 * @return 估算的Token数
	 */
	public static int estimateMessageTokensFull(ChatMessage message) {
		if(message == null) {
			return 0;
		}
		// Each message costs a base of 4 plus its text fields; each non-null tool call adds 12
		// plus the estimate for its function name and arguments.
		int tokens = 4;
		tokens += estimateTextTokens(message.getContent());
		tokens += estimateTextTokens(message.getReasoningContent());
		tokens += estimateTextTokens(message.getName());
		tokens += estimateTextTokens(message.getAdditionContent());
		List<ToolCall> toolCalls = message.getToolCalls();
		if(toolCalls != null) {
			for(ToolCall toolCall : toolCalls) {
				if(toolCall == null) {
					continue;
				}
				tokens += 12;
				Function function = toolCall.getFunction();
				if(function != null) {
					tokens += estimateTextTokens(function.getName());
					String arguments = function.getArguments();
					if(arguments != null) {
						tokens += estimateTextTokens(arguments);
					}
				}
			}
		}
		// Each non-null item of getContents is counted through its String.valueOf text; an
		// exception here keeps the total gathered so far.
		try {
			List contents = message.getContents();
			if(contents != null) {
				for(Object content : contents) {
					if(content == null) {
						continue;
					}
					tokens += estimateTextTokens(String.valueOf(content));
				}
			}
		}catch(Exception e) {
		}
		return tokens;
	}
	
	/**
	 * 估算文本的Token数
	 * 
	 * @param text 文本
	 * @return 估算的Token数
	 */
	public static int estimateTextTokens(String text) {
		if(text == null || text.isEmpty()) {
			return 0;
		}
		// Characters in the four listed ranges count as one token each, all others as one per
		// four, plus 1. Example: two such characters and 'abcd' give 2 + 4/4 + 1 = 4. Non-empty
		// text always yields at least 1.
		int length = text.length();
		int cjk = 0;
		for(int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if((c >= 0x2E80 && c <= 0x9FFF)
				|| (c >= 0x3040 && c <= 0x30FF)
				|| (c >= 0xAC00 && c <= 0xD7AF)
				|| (c >= 0xF900 && c <= 0xFAFF)) {
				cjk++;
			}
		}
		return cjk + (length - cjk) / 4 + 1;
	}

	/**
	 * 获取工具执行器
	 * 
	 * @return 工具执行器
	 */
	public ToolExecutor getToolExecutor() {
		return toolExecutor;
	}

	/**
	 * 设置工具执行器
	 * 
	 * @param toolExecutor 工具执行器
	 */
	public void setToolExecutor(ToolExecutor toolExecutor) {
		this.toolExecutor = toolExecutor;
	}
	
	/**
	 * 校验messages中的tool_calls与tool响应的配对关系
	 * 每个带tool_calls的assistant消息后面都必须有对应的tool消息进行响应
	 * 
	 * @return 校验错误列表，空列表表示校验通过
	 */
	public List<String> validateToolCalls() {
		List<String> errors = new ArrayList<String>();
		
		// 收集所有assistant消息中的toolCallId及其所属消息
		Map<String, ChatMessage> assistantToolCallMap = new HashMap<String, ChatMessage>();
		Map<String, ToolCall> toolCallDetailMap = new HashMap<String, ToolCall>();
		// Keys are tool_call ids; when an id repeats, the last message or tool call seen wins, so
		// duplicates are not reported.
		for(ChatMessage msg : messages) {
			if(msg.isAssistantMessage() && msg.getToolCalls() != null) {
				for(ToolCall tc : msg.getToolCalls()) {
					if(tc.getId() != null && !tc.getId().isEmpty()) {
						assistantToolCallMap.put(tc.getId(), msg);
						toolCallDetailMap.put(tc.getId(), tc);
					}
				}
			}
		}
		
		// 收集所有tool消息的toolCallId
		Map<String, ChatMessage> toolResponseMap = new HashMap<String, ChatMessage>();
		for(ChatMessage msg : messages) {
			if(msg.isToolMessage()) {
				String toolCallId = msg.getToolCallId();
				if(toolCallId != null) {
					toolResponseMap.put(toolCallId, msg);
				}else {
					// The content shown in the error is cut to its first 100 characters.
					errors.add("Tool消息缺少tool_call_id，内容: " + (msg.getContent() != null ? msg.getContent().substring(0, Math.min(msg.getContent().length(), 100)) : "空"));
				}
			}
		}
		
		// 检查tool消息是否都能找到对应的assistant工具调用定义
		for(Map.Entry<String, ChatMessage> entry : toolResponseMap.entrySet()) {
			String toolCallId = entry.getKey();
			if(!assistantToolCallMap.containsKey(toolCallId)) {
				errors.add("孤立Tool消息：tool_call_id='" + toolCallId + "' 找不到对应的assistant工具调用定义，请检查工具调用是否已丢失");
			}
		}
		
		// 检查每个assistant的tool_calls是否都有对应的tool响应
		for(Map.Entry<String, ChatMessage> entry : assistantToolCallMap.entrySet()) {
			String toolCallId = entry.getKey();
			if(!toolResponseMap.containsKey(toolCallId)) {
				ToolCall tc = toolCallDetailMap.get(toolCallId);
				String funcName = (tc != null && tc.getFunction() != null) ? tc.getFunction().getName() : "未知";
				errors.add("工具调用未完成：tool_call_id='" + toolCallId + "' (函数: " + funcName + ") 缺少对应的tool结果响应");
			}
		}
		
		return errors;
	}
	
	/**
	 * 修复messages中出现的孤立tool_calls：
	 * <ul>
	 *   <li>孤立Tool消息（无对应assistant的tool_calls定义）会被移除</li>
	 *   <li>缺失tool响应的assistant的tool_call，会补全一条“工具未执行”的tool响应消息</li>
	 * </ul>
	 * 
	 * @return 恢复日志说明；如果没有问题则返回null
	 */
	public String repairOrphanToolCalls() {
		// 先尝试修复工具调用参数
		repairToolCallArguments();
		
		// 收集assistant与tool消息，按 tool_call_id 建立索引
		Map<String, ChatMessage> assistantMessages = new HashMap<String, ChatMessage>();
		Map<String, ChatMessage> toolMessages = new HashMap<String, ChatMessage>();
		StringBuilder repairInfo = new StringBuilder();
		
		// 轮询修复消息
		for (int i=0; i<messages.size(); i++) {
			ChatMessage message = messages.get(i);
			if(message.isAssistantMessage() && message.getToolCalls() != null) {
				// 去除未完整解析的tool call
				int unparsedCount = removeUnparsedToolCalls(message);
				if(unparsedCount > 0) {
					repairInfo.append("移除assistant消息中").append(unparsedCount).append("个关键字段未解析完整的tool_call（缺function name或id）; ");
					// 如果正文也为空，则认为本条assistant消息无有效信息，直接丢弃
					if(message.getToolCalls().isEmpty() && isBlank(message.getContent())) {
						messages.remove(i);
						i--;
						repairInfo.append("该消息已无tool_call且正文为空，整条丢弃; ");
						continue;
					}
				}
				for(ToolCall toolCall : message.getToolCalls()) {
					// A second assistant message that reuses an already seen tool_call id is
					// removed whole with the ids it already mapped, and the earlier one is kept.
					if(assistantMessages.get(toolCall.getId()) != null) {
						messages.remove(message);
						// Ids this message already mapped are unmapped, so no placeholder or
						// reordering later targets a message that is no longer in the list.
						assistantMessages.values().removeIf(m -> m == message);
						i--;
						break;
					}
					assistantMessages.put(toolCall.getId(), message);
				}
			}else if(message.isToolMessage()) {
				// A later tool message with an id already seen is dropped, and the first one is
				// kept.
				if(toolMessages.get(message.getToolCallId()) != null) {
					messages.remove(i);
					i--; 
				}else {
					toolMessages.put(message.getToolCallId(), message);
				}
			}
		}
		
		// 为缺少响应的tool_call补全tool消息，并确保tool消息位于assistant之后
		for(String id : assistantMessages.keySet()) {
			// Each missing response gets a 'tool' placeholder inserted right after its assistant
			// message. When one assistant has several missing ids, each goes to index + 1, so
			// later ones land ahead of earlier ones, in HashMap key order.
			if(toolMessages.get(id) == null) {
				ChatMessage assistant = assistantMessages.get(id);
				int index = messages.indexOf(assistant);
				ChatMessage tool = new ChatMessage("tool", "工具未执行");
				tool.setToolCallId(id);
				messages.add(index + 1, tool);
				continue;
			}
			//确保紧邻关系
			ChatMessage assistant = assistantMessages.get(id);
			ChatMessage tool = toolMessages.get(id);
			int assistantIndex = messages.indexOf(assistant);
			int toolIndex = messages.indexOf(tool);
			// A tool message placed before its assistant is moved right after it; the assistant
			// index is read again because removing the tool shifts it.
			if(toolIndex < assistantIndex) {
				messages.remove(tool);
				assistantIndex = messages.indexOf(assistant);
				messages.add(assistantIndex + 1, tool);
			}
		}
		
		// 移除孤立Tool消息（无对应assistant tool_calls定义）
		for(String id : toolMessages.keySet()) {
			// Tool messages whose id no assistant declared are removed last, after pairing is
			// settled.
			if(assistantMessages.get(id) == null) {
				ChatMessage tool = toolMessages.get(id);
				messages.remove(tool);
			}
		}
		
		// Only dropped unparsed tool calls are reported; removed duplicates, inserted placeholders
		// and moves alone leave the result null.
		return repairInfo.length() == 0 ? null : repairInfo.toString();
	}
	
	/**
	 * 移除未解析完整的tool_call
	 */
	private int removeUnparsedToolCalls(ChatMessage message) {
		if(message == null || message.getToolCalls() == null || message.getToolCalls().isEmpty()) {
			return 0;
		}
		List<ToolCall> kept = new ArrayList<ToolCall>();
		int removed = 0;
		for(ToolCall toolCall : message.getToolCalls()) {
			if(isUnparsedToolCall(toolCall)) {
				removed++;
				continue;
			}
			kept.add(toolCall);
		}
		// The list is replaced only when something was dropped, so an untouched message keeps its
		// original list instance.
		if(removed > 0) {
			message.setToolCalls(kept);
		}
		return removed;
	}
	
	/**
	 * 检查工具调用是否完整：必须包含 id 和 function.name
	 */
	private boolean isUnparsedToolCall(ToolCall toolCall) {
		// A call counts as unparsed when it is null, has no function, or has a blank id or
		// function name.
		if(toolCall == null || toolCall.getFunction() == null) {
			return true;
		}
		if(isBlank(toolCall.getId())) {
			return true;
		}
		return isBlank(toolCall.getFunction().getName());
	}
	
	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
	
	/**
	 * 修复messages中的工具调用参数，确保其符合工具描述中的定义
	 */
	@SuppressWarnings("unchecked")
	public String repairToolCallArguments() {
		// Returns null without changes when there is no service or no tool JSON, or when the tool
		// JSON cannot be parsed.
		if(this.chatService == null) {
			return null;
		}
		String toolsJson = chatService.getToolsJson();
		if(toolsJson == null || toolsJson.trim().isEmpty()) {
			return null;
		}
		
		// 解析工具描述 JSON，构建 toolName -> function definition 的映射
		Map<String, Map<String, Object>> toolSchemaMap = new HashMap<String, Map<String, Object>>();
		try {
			List<Map<String, Object>> toolList = JacksonFormator.parse(toolsJson, List.class);
			// Only entries with a function object and a name are indexed; a repeated name keeps
			// the last definition.
			for(Map<String, Object> tool : toolList) {
				Map<String, Object> function = (Map<String, Object>) tool.get("function");
				if(function != null && function.get("name") != null) {
					toolSchemaMap.put((String) function.get("name"), function);
				}
			}
		} catch(Exception e) {
			return null;
		}
		
		StringBuilder repairInfo = new StringBuilder();
		boolean hasProblem = false;
		
		// 收集需要为错误工具调用添加的响应消息 (toolCallId -> 错误信息)
		Map<String, String> errorResponses = new LinkedHashMap<String, String>();
		
		// Tool calls without an id or function name, or naming an unknown tool or a tool without
		// parameters, are left untouched.
		for(ChatMessage msg : messages) {
			if(msg.isAssistantMessage() && msg.getToolCalls() != null && !msg.getToolCalls().isEmpty()) {
				for(ToolCall toolCall : msg.getToolCalls()) {
					if(toolCall == null || toolCall.getId() == null) {
						continue;
					}
					Function function = toolCall.getFunction();
					if(function == null || function.getName() == null) {
						continue;
					}
					
					Map<String, Object> toolSchema = toolSchemaMap.get(function.getName());
					if(toolSchema == null) {
						continue;
					}
					
					Map<String, Object> parameters = (Map<String, Object>) toolSchema.get("parameters");
					if(parameters == null) {
						continue;
					}
					Map<String, Object> properties = (Map<String, Object>) parameters.get("properties");
					List<String> required = (List<String>) parameters.get("required");
					
					try {
						function.parseArguments();
						Map<String, Object> args = new HashMap<String, Object>(function.getArgumentsMap());
						
						List<String> removed = new ArrayList<String>();
						if(properties != null) {
							// Works on a copy, so the arguments change only when setArguments is
							// called below.
							args.keySet().removeIf(key -> {
								if(!properties.containsKey(key)) {
									removed.add(key);
									return true;
								}
								return false;
							});
						}
						
						List<String> missing = new ArrayList<String>();
						if(required != null) {
							for(String req : required) {
								Object value = args.get(req);
								// A required parameter counts as missing when it is absent, null
								// or a blank string; other values such as 0 or false pass.
								if(value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
									missing.add(req);
								}
							}
						}
						
						if(!removed.isEmpty()){
							// Only the removal of unknown keys rewrites the arguments; missing
							// required parameters leave them as they are and produce an error
							// response instead.
							function.setArguments(args);
							hasProblem = true;
							repairInfo.append("工具[").append(function.getName()).append("](").append(toolCall.getId()).append(")移除未知参数").append(removed).append("; ");
						}
						
						if(!missing.isEmpty()) {
							hasProblem = true;
							repairInfo.append("工具[").append(function.getName()).append("](").append(toolCall.getId()).append(")缺少必填参数").append(missing).append("; ");
							// 为该工具调用添加错误响应，给模型反馈
							errorResponses.put(toolCall.getId(), "工具参数不完整，缺少必填参数：" + String.join(", ", missing) + "，请重新生成正确的工具调用参数。");
						}
					} catch(Exception e) {
						hasProblem = true;
						repairInfo.append("工具[").append(function.getName()).append("](").append(toolCall.getId()).append(")参数解析失败:").append(e.getMessage()).append("; ");
						// 尝试提取第一个合法的 JSON 对象作为修复
						Map<String, Object> firstObj = extractFirstJsonObject(function.getArguments());
						if(firstObj != null) {
							// 用提取出的对象替换原参数
							function.setArguments(firstObj);
							repairInfo.append("已提取第一个合法参数对象作为修复; ");
						} else {
							// 无法提取合法对象，添加错误响应
							errorResponses.put(toolCall.getId(), "工具参数解析失败：" + e.getMessage() + "，请重新生成正确的工具调用参数。");
						}
					}
				}
			}
		}
		
		// 为所有有问题的工具调用添加错误响应消息
		if(!errorResponses.isEmpty()) {
			// Responses are inserted after the loop, so the message list is not changed while it
			// is being iterated.
			addToolErrorResponses(errorResponses);
		}
		
		// hasProblem is set for every reported issue, so null means every checked call was
		// accepted as it was.
		return hasProblem ? repairInfo.toString() : null;
	}
	
	/**
	 * 为工具调用添加错误响应消息
	 */
	private void addToolErrorResponses(Map<String, String> errorResponses) {
		// 收集已有的工具响应 ID
		Set<String> existingIds = new HashSet<String>();
		for(ChatMessage m : messages) {
			if(m.isToolMessage() && m.getToolCallId() != null) {
				existingIds.add(m.getToolCallId());
			}
		}
		
		// 找到相应的 assistant 消息位置，在其后面添加错误响应
		for(int i = 0; i < messages.size(); i++) {
			ChatMessage m = messages.get(i);
			if(m.isAssistantMessage() && m.getToolCalls() != null) {
				for(ToolCall tc : m.getToolCalls()) {
					// An id that already has a tool message gets no second response.
					if(tc.getId() != null && errorResponses.containsKey(tc.getId()) && !existingIds.contains(tc.getId())) {
						ChatMessage toolMsg = new ChatMessage("tool", errorResponses.get(tc.getId()));
						toolMsg.setToolCallId(tc.getId());
						messages.add(i + 1, toolMsg);
						// Skipping the inserted message keeps several responses for one assistant
						// in its tool-call order.
						i++; // 跳过刚添加的消息
					}
				}
			}
		}
	}
	
	/**
	 * 从字符串中提取第一个JSON对象
	 */
	private Map<String, Object> extractFirstJsonObject(String args) {
		if(args == null || args.trim().isEmpty()) {
			return null;
		}
		
		try {
			ObjectMapper mapper = JacksonFormator.getObjectMapper();
			try(JsonParser parser = mapper.getFactory().createParser(args)) {
				JsonNode node = mapper.readTree(parser);
				// Only a JSON object is returned; an array, a scalar or a parse failure gives
				// null, which the caller turns into an error response.
				if (node != null && node.isObject()) {
	                // 转换为 Map 并返回
	                return mapper.convertValue(node, Map.class);
	            }
			}
		} catch(Exception e) {
			// 解析失败，返回null，交给调用者处理。
		}
		return null;
	}
}
