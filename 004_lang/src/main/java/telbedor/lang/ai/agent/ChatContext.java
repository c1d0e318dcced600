/*
 * Holds a named conversation: an optional system message and a list of user and assistant messages
 * capped by maxCount. addRequest and addResponse keep roles alternating by overwriting the last
 * message when it already has that role. createChatRequest puts the system message first. init
 * lets a context start from a parent's system message and history.
 */
package telbedor.lang.ai.agent;

import java.util.ArrayList;
import java.util.List;

import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;

public class ChatContext {
	public final static String DEFAULT = "default";
	/**
	 * 每次聊天只是一个临时的上下文
	 */
	public final static String NONE = "none";
	/**
	 * 每次聊天会保存单独的上下文
	 */
	public final static String LONG_SESSION = "long_session";
	
	/**
	 * 主线程
	 */
	public final static String MAIN_THREAD = "main_thread";
	
	List<ChatMessage> messageList = new ArrayList<ChatMessage>();
	/**
	 * Zero or a negative value means no limit.
	 */
	int maxCount;
	String name;
	ChatMessage systemMessage;
	
	public ChatContext(String name, int maxCount) {
		this.name = name;
		this.maxCount = maxCount;
	}
 		
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
		this.checkMaxCount();
	}
	
	public int getMaxCount() {
		return maxCount;
	}
	
	public void init(ChatContext parentContext) {
		if(parentContext == null) {
			return;
		}
		this.systemMessage = parentContext.getSystemMessage();
		// The parent's messages are appended to this list, not replacing it, and the same message
		// objects are shared, so editing a copied message also changes the parent's.
		this.messageList.addAll(parentContext.getMessageList());
	}

	public void clear() {
		this.messageList.clear();
	}

	public List<ChatMessage> getMessageList() {
		return messageList;
	}

	public ChatMessage getSystemMessage() {
		return systemMessage;
	}

	public void setSystemMessage(ChatMessage systemMessage) {
		this.systemMessage = systemMessage;
		if(this.systemMessage != null) {
			// The passed message object itself gets the system role, whatever role it had.
			this.systemMessage.setRole("system");
		}
	}
	
	public ChatRequest createChatRequest() {
		ChatRequest chatRequest = new ChatRequest();
		if(systemMessage != null) {
			chatRequest.addMessage(systemMessage);
		}
		chatRequest.addMessages(messageList);
		return chatRequest;
	}
	
	/**
	 * 添加用户新的请求
	 * @param request
	 */
	public void addRequest(String request, String topic) {
		//如果历史最后一个消息不是用户，则添加该消息为用户消息，否则修改当前的消息
		if(!messageList.isEmpty()) {
			ChatMessage last = messageList.get(messageList.size() - 1);
			if(last.isUserMessage()) {
				last.setTopic(topic);
				last.setContent(request);
			}else {
				ChatMessage message = ChatMessage.newUserMessage(request);
				message.setTopic(topic);
				messageList.add(message);
			}
		}else {
			ChatMessage message = ChatMessage.newUserMessage(request);
			message.setTopic(topic);
			messageList.add(message);
		}
	}
	
	/**
	 * 添加助手的返回
	 * @param response
	 */
	public void addResponse(String response, String topic) {
		// With an empty history, or when the last message is neither user nor assistant, the
		// response is dropped; only this path trims to maxCount.
		if(!messageList.isEmpty()) {
			ChatMessage last = messageList.get(messageList.size() - 1);
			if(last.isAssistantMessage()) {
				last.setTopic(topic);
				last.setContent(response);
			}else if(last.isUserMessage()) {
				ChatMessage message = ChatMessage.newAssistantMessage(response);
				message.setTopic(topic);
				messageList.add(message);
			}
		}
		
		checkMaxCount();
	}
	
	void checkMaxCount() {
		if(maxCount <= 0) {
			return;
		}
		
		// Trimming can go below maxCount: with maxCount 3 and [user, assistant, user, assistant],
		// the first user message goes, then the now-leading assistant, leaving two messages.
		while(messageList.size() > maxCount && !messageList.isEmpty()) {
			//如果超出了最大值，删除第一个，并且保证第一条是用户信息
			messageList.remove(0);
			//如果当前第一条是助理返回，则继续删除
			if(!messageList.isEmpty()) {
				if(messageList.get(0).isAssistantMessage()) {
					messageList.remove(0);
				}
			}
		}
	}
}
