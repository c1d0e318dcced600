/*
 * Holds one chat message: its role, its text either as a plain string or as a list of multipart
 * parts, reasoning text, token usage, tool calls and UI events, and converts it to and from map
 * and JSON form. Text lives in content until an image or extra text is added; initContents then
 * moves it into contents and clears content, so text readers check both. Streamed pieces are
 * joined with merge, and parseThinking separates think-tagged text from the answer. Once every
 * tool call has a result, checkToolCall appends this message and the tool replies to the request
 * and starts the next streamed request. checkToolCall, getId and addUiEvent lock on the message
 * itself.
 */
package telbedor.lang.ai.chat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import telbedor.lang.ai.TokenUsage;
import telbedor.lang.ui.UiEvents;
import telbedor.lang.util.JacksonFormator;
import telbedor.lang.util.UtilData;

/**
 * 一条聊天消息。
 *
 */
public class ChatMessage {
	public static final String ROLE_USER = "user";
	public static final String ROLE_ASSISTANT = "assistant";
	public static final String ROLE_SYSTEM = "system";
	public static final String ROLE_TOOL = "tool";
	
	String name;
	String role;
	/**
	 * 对话内容。
	 */
	String content;
	/**
	 * 请求扩展内容。
	 */
	List<Content> contents;
	/**
	 * 思考内容
	 */
	String reasoningContent;
	
	/**
	 * Token使用情况。
	 */
	TokenUsage usage;
	/**
	 * Set on tool-role messages; toJson writes it only when the role is tool.
	 */
	String toolCallId;
	/**
	 * 返回值来源
	 */
	Object source;
	/**
	 * 是否被中断。
	 */
	boolean isTruncated;
	//附加内容，该内容在content之后构成最终的消息内容。
	String additionContent;
	/**
	 * checkToolCall waits until each element here reports a result.
	 */
	List<ToolCall> toolCalls;
	/**
	 * 本次回复结束原因。
	 */
	String finishReason;
	/**
	 * Creation time of this object; clone gives the copy a new time.
	 */
	Date time = new Date();
	/**
	 * Only a request flag; getVisible also requires a user or assistant role and some content or
	 * UI events.
	 */
	boolean visible = true;
	String topic;
	/**
	 * Set once by checkToolCall so the message and tool replies are added to a request only one
	 * time.
	 */
	boolean toolCallFinished;
	/**
	 * Filled in on first read by getId when not set.
	 */
	String id;
	List<Map<String, Object>> uiEvents;
	/**
	 * addUiEvent silently drops new events once this many are held; merged events replace the last
	 * entry and do not add to the count.
	 */
	public static final int MAX_UI_EVENTS = 400;
	
	public ChatMessage(String role, String content){
		this.role = role;
		this.content = content;
	}
	
	public ChatMessage(String role, String content, String reasoningContent){
		this.role = role;
		this.content = content;
		this.reasoningContent = reasoningContent;
	}

	public boolean isToolCallFinished() {
		return toolCallFinished;
	}

	public void setToolCallFinished(boolean toolCallFinished) {
		this.toolCallFinished = toolCallFinished;
	}

	/**
	 * 检查是否所有的ToolCall的请求都有了返回值，如果是，则把消息和所有的ToolCall返回值添加到Chat中。
	 * @param chatRequest
	 * @return
	 */
	public boolean checkToolCall(ChatRequest chatRequest){
		// The check and the toolCallFinished update happen under one lock, so two tool results
		// finishing together cannot both add the messages.
		synchronized (this) {
			// No tool calls, or calls already handled, gives false with no change.
			if(toolCalls == null || toolCalls.isEmpty() || toolCallFinished)
				return false;
			
			boolean ok = true;
			for(ToolCall toolCall : toolCalls){
				if(!toolCall.isHasResult()){
					ok = false;
					break;
				}
			}
			
			// The assistant message goes in first, then each tool reply in toolCalls order,
			// followed by the follow-up request.
			if(ok){
				toolCallFinished = true;
				chatRequest.addMessage(this);
				for(ToolCall toolCall : toolCalls){
					chatRequest.addMessage(toolCall.getResponseMessage());
				}
				
				// A stopped or aborted request, or one without a service, gets the messages but no
				// new request; true is still returned. The response is cleared and finished reset
				// so the new stream starts fresh.
				if(!chatRequest.getStop() && ! chatRequest.isAborted()){
					if(chatRequest.getChatService() != null){
						chatRequest.setResponse(null);
						chatRequest.setFinished(false);
						chatRequest.getChatService().requestStream(chatRequest);
					}
				}
				
				return true;
			}else
				return false;
		}
	}
	
	public void setTopic(String topic) {
		this.topic = topic;
	}
	
	public String getTopic() {
		return topic;
	}
	
	/**
	 * Only runs once. For example, content "hi" followed by addImage(url) gives contents [text
	 * "hi", image url] with content null.
	 */
	void initContents(){
		if(contents == null){
			contents = new ArrayList<>();
			if(content != null){
				contents.add(new Content(content));
				content = null;
			}
		}
	}
	
	public void setVisible(boolean visible){
		this.visible = visible;
	}
	
	/**
	 * Example: an assistant message with content "  " and no UI events gives false, and system or
	 * tool messages always give false. The content checked here includes additionContent.
	 */
	public boolean getVisible(){
		if(isUserMessage() || isAssistantMessage()){
			if(visible) {
				boolean hasUi = uiEvents != null && !uiEvents.isEmpty();
				String content = getContent();
				return hasUi || (content != null && !content.trim().isEmpty());
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public void addText(String text){
		initContents();
		contents.add(new Content(text));
	}
	
	/**
	 * 添加一张图片。
	 * @param url 图片的URL。
	 */
	public void addImage(String url){
		initContents();
		contents.add(new Content(true, url));
	}
	
	/**
	 * 添加一张图片。
	 * @param file 一张图片文件。
	 */
	public void addImage(File file){
		initContents();
		contents.add(new Content(file));
	}
	
	/**
	 * 添加一张图片。
	 * @param bytes 一张图片数据。
	 * @param format 图片的格式，比如：png，jpg等。
	 */
	public void addImage(byte[] bytes, String format){
		initContents();
		contents.add(new Content(bytes, format));
	}
	
	public Date getTime(){
		return time;
	}
	
	/**
	 * 创建一个用户消息。
	 * @param content
	 * @return
	 */
	public static ChatMessage newUserMessage(String content){
		return new ChatMessage(ROLE_USER, content);
	}

	/**
	 * 创建一个系统消息。
	 * @param content
	 * @return
	 */
	public static ChatMessage newSystemMessage(String content){
		return new ChatMessage(ROLE_SYSTEM, content);
	}

	/**
	 * 创建一个助手消息。
	 * @param content
	 * @return
	 */
	public static ChatMessage newAssistantMessage(String content){
		return newAssistantMessage(content, null);
	}
	
	/**
	 * 创建一个助手消息。
	 * @param content
	 * @param usage
	 * @return
	 */
	public static ChatMessage newAssistantMessage(String content, TokenUsage usage){
		ChatMessage chatMessage =  new ChatMessage(ROLE_ASSISTANT, content);
		chatMessage.setUsage(usage);
		return chatMessage;
	}
	
	@SuppressWarnings("unchecked")
	public static ChatMessage fromMap(Map<String, Object> messageMap){
		String role = UtilData.getString(messageMap.get("role"), null);
		Object content = messageMap.get("content");
		ChatMessage message = new ChatMessage(role, null);
		if(content instanceof String){
			message.setContent((String)content);
		}else if(content instanceof List){
			List<Map<String, Object>> contentList = (List<Map<String, Object>>) content;
			for (Map<String, Object> contentMap : contentList) {
				String type = UtilData.getString(contentMap.get("type"), null);
				if("image_url".equalsIgnoreCase(type)){
					Map<String, Object> imageUrl = (Map<String, Object>) contentMap.get("image_url");
					String url = UtilData.getString(imageUrl.get("url"), null);
					message.addImage(url);
				}else if("text".equalsIgnoreCase(type)){
					String text = UtilData.getString(contentMap.get("text"), null);
					message.addText(text);
				}
			}
		}

		Object id = messageMap.get("id");
		if(id != null){
			message.setId(String.valueOf(id));
		}

		Object uiEvents = messageMap.get("uiEvents");
		if(uiEvents instanceof List) {
			List<Map<String, Object>> events = new ArrayList<>();
			for(Object item : (List<?>) uiEvents) {
				if(item instanceof Map) {
					events.add((Map<String, Object>) item);
				}
			}
			message.setUiEvents(events);
		}
		
		String toolCallId = (String) messageMap.get("tool_call_id");
		message.setToolCallId(toolCallId);
		
		List<Map<String, Object>> toolCalls = (List<Map<String, Object>>) messageMap.get("tool_calls");
		if(toolCalls != null){
			List<ToolCall> toolCallList = new ArrayList<>();
			for(Map<String, Object> toolMap : toolCalls){
				toolCallList.add(ToolCall.fromMapData(toolMap));
			}
			message.setToolCalls(toolCallList);
		}
		
		return message;
	}
	
	/**
	 * True when finishReason is exactly "length".
	 */
	public boolean isCut(){
		return "length".equals(finishReason);
	}
	
	public String getFinishReason() {
		return finishReason;
	}

	public void setFinishReason(String finishReason) {
		this.finishReason = finishReason;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getToolCallId() {
		return toolCallId;
	}

	public void setToolCallId(String toolCallId) {
		this.toolCallId = toolCallId;
	}
	
	@Override
	public ChatMessage clone() {
		ChatMessage message = new ChatMessage(role, content, reasoningContent);
		message.usage = usage;
		message.source = source;
		message.name = name;
		message.toolCallId = toolCallId;
		message.id = id;
		message.additionContent = additionContent;
		message.contents = contents == null ? null : new ArrayList<>(contents);
		message.toolCalls = toolCalls == null ? null : new ArrayList<>(toolCalls);
		return message;
	}

	/**
	 * Synchronized so concurrent first calls get the same generated "m_" id, made from a UUID with
	 * its dashes removed.
	 */
	public synchronized String getId() {
		if(id == null) {
			id = "m_" + UUID.randomUUID().toString().replace("-", "");
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Map<String, Object>> getUiEvents() {
		return uiEvents;
	}

	public void setUiEvents(List<Map<String, Object>> uiEvents) {
		this.uiEvents = uiEvents;
	}

	/**
	 * Example: an empty list receives an event, which gets seq 1. A following event that
	 * UiEvents.canMerge accepts replaces it and inherits seq 1. An event that cannot merge gets
	 * size+1, which is 2. The passed map is changed in place.
	 */
	public synchronized void addUiEvent(Map<String, Object> event) {
		if(event == null) return;
		if(uiEvents == null) {
			uiEvents = new ArrayList<>();
		}
		int size = uiEvents.size();
		if(size >= MAX_UI_EVENTS) {
			return;
		}
		if(size > 0 && UiEvents.canMerge(uiEvents.get(size - 1), event)) {
			Object previousSeq = uiEvents.get(size - 1).get("seq");
			if(previousSeq != null) {
				event.put("seq", previousSeq);
			}
			uiEvents.set(size - 1, event);
		} else {
			event.put("seq", size + 1);
			uiEvents.add(event);
		}
	}
	
	public List<ToolCall> getToolCalls() {
		return toolCalls;
	}
	
	public void setToolCalls(List<ToolCall> toolCalls) {
		this.toolCalls = toolCalls;
	}

	/**
	 * Appends the part's text and reasoning. The first non-null usage is taken as it is, and later
	 * usages are added into it with add. Tool calls and other fields of the part are not merged.
	 */
	public void merge(ChatMessage part){
		if(part.content != null){
			if(content != null)
				content += part.content;
			else
				content = part.content;
		}
		if(part.reasoningContent != null){
			if(reasoningContent != null)
				reasoningContent += part.reasoningContent;
			else
				reasoningContent = part.reasoningContent;
		}
		
		if(usage == null)
			usage = part.getUsage();
		else{
			if(part.getUsage() != null)
				usage.add(part.getUsage());
		}
	}
	
	/**
	 * 如果content中包含<think>和</think>的标签，提取标签中的内容作为思考内容，并从content中删除标签描述的内容。
	 * 如果没有找到结束标签，则整个内容作为思考内容并继续保持思考状态。
	 * @param thinking 当前是否是思考模式
	 * @return 如果返回true表示当前思考模式未结束，false表示结束。
	 */
	public boolean parseThinking(boolean thinking){
		if(thinking){
			String str = content;
			if(str != null){
				if(str.startsWith("<think>")){
					int index2 = str.indexOf("</think>");
					if(index2 > 0){
						reasoningContent = str.substring(7, index2).trim();
						content= str.substring(index2 + 8).trim();
						return false;
					}else{
						reasoningContent = str.substring(7);
						content = null;
						return true;
					}
				}else{
					int index = str.indexOf("</think>");
					if(index != -1){
						reasoningContent = str.substring(0, index).trim();
						content = str.substring(index + 8).trim();
						return false;
					}else{
						reasoningContent = str;
						content = null;
						return true;
					}
				}
			}else{
				return true;
			}
		}else{
			return false;
		}
	}

	public String getAdditionContent() {
		return additionContent;
	}

	public void setAdditionContent(String additionContent) {
		this.additionContent = additionContent;
	}

	public void setReasoningContent(String reasoningContent) {
		this.reasoningContent = reasoningContent;
	}

	public String getReasoningContent() {
		return reasoningContent;
	}

	public boolean isTruncated() {
		return isTruncated;
	}

	public void setTruncated(boolean truncated) {
		isTruncated = truncated;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * 如果有扩展内容contents则返回contents，否则返回文本内容。
	 * @return
	 */
	public Object getRequestContent(){
		if(contents == null || contents.isEmpty())
			return getContent();
		else
			return contents;
	}
	
	/**
	 * Example: content "a" with additionContent "b" gives "ab"; with null content it gives "b".
	 */
	public String getContent() {
		if(additionContent != null){
			return content == null ? additionContent : content + additionContent;
		}else
			return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Unlike getContent, additionContent is left out. Parts whose getText is null are skipped, so
	 * parts with no text give "" rather than null.
	 */
	public String getTextContent() {
		if (content != null) return content;
		if (contents == null || contents.isEmpty()) return null;
		StringBuilder sb = new StringBuilder();
		for (Content c : contents) {
			if (c != null && c.getText() != null) {
				sb.append(c.getText());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Follows the same rules as getTextContent but counts characters without building the string.
	 */
	public int getTextContentLength() {
		if (content != null) return content.length();
		if (contents == null || contents.isEmpty()) return 0;
		int len = 0;
		for (Content c : contents) {
			if (c != null && c.getText() != null) {
				len += c.getText().length();
			}
		}
		return len;
	}

	/**
	 * Drops the multipart list, so later reads see only the new plain text.
	 */
	public void replaceTextContent(String text) {
		contents = null;
		content = text;
	}
		
	/**
	 * This does not return the contents field (getRequestContents does). It parses content as a
	 * JSON list only when it starts with "[", and returns null otherwise.
	 */
	public List<Content> getContents() throws JsonProcessingException {
		if(content != null && content.startsWith("["))
			return JacksonFormator.parse(content, new TypeReference<List<Content>>(){});
		else
			return null;
	}

	/**
	 * tool_call_id is written only for tool messages, and tool_calls only when the list is
	 * non-empty; id, uiEvents and usage are not written.
	 */
	public String toJson() throws JsonProcessingException{
		Map<String, Object> msg = new HashMap<>();
		msg.put("role", getRole());
		msg.put("content", getRequestContent());
		msg.put("reasoningContent", getReasoningContent());
		msg.put("name", getName());
		if(isToolMessage())
			msg.put("tool_call_id", getToolCallId());
		if(getToolCalls() != null && ! getToolCalls().isEmpty()){
			List<Map<String, Object>> toolCalls = new ArrayList<>();
			for(ToolCall toolCall : getToolCalls())
				toolCalls.add(toolCall.toMapData());
			msg.put("tool_calls", toolCalls);
		}
		return JacksonFormator.formatObject(msg, true);
	}
	
	public List<Content> getRequestContents() {
		return contents;
	}

	public TokenUsage getUsage() {
		return usage;
	}

	public void setUsage(TokenUsage usage) {
		this.usage = usage;
	}
	
	/**
	 * Role checks here ignore case, and a null role matches none of them.
	 */
	public boolean isUserMessage(){
		return ROLE_USER.equalsIgnoreCase(role);
	}
	
	public boolean isSystemMessage(){
		return ROLE_SYSTEM.equalsIgnoreCase(role);
	}
	
	public boolean isAssistantMessage(){
		return ROLE_ASSISTANT.equalsIgnoreCase(role);
	}
	
	public boolean isToolMessage(){
		return ROLE_TOOL.equalsIgnoreCase(role);
	}
	
	public String toDisplayString() throws JsonProcessingException{
		StringBuilder sb = new StringBuilder();
		sb.append("role=").append(getRole());
		sb.append("\ncontent=\n").append(getRequestContent());
		sb.append("\nreasoningContent=\n").append(getReasoningContent());
		if(isToolMessage())
			sb.append("\ntool_call_id=").append(getToolCallId());
		if(getToolCalls() != null && ! getToolCalls().isEmpty()){
			List<Map<String, Object>> toolCalls = new ArrayList<>();
			for(ToolCall toolCall : getToolCalls())
				toolCalls.add(toolCall.toMapData());
			sb.append("\ntool_calls\n").append(JacksonFormator.formatObject(toolCalls, true));
		}
		return sb.toString();
	}
	
	/**
	 * Leaves out contents, tool calls, id and UI events, so a multipart message shows content as
	 * null.
	 */
	@Override
	public String toString() {
		return "ChatMessage{" +
				"role='" + role + '\'' +
				", content='" + content + '\'' +
				", reasoningContent='" + reasoningContent + '\'' +
				", usage=" + usage +
				", source=" + source +
				", isTruncated=" + isTruncated +
				'}';
	}
}
