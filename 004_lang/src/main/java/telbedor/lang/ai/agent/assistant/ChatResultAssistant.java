/*
 * Records a chat exchange and writes the model's reply into a message list supplied by the caller.
 * On construction it remembers the agent's current assistant and task executor. When the reply
 * arrives it puts them back on the agent and signals that the request has finished. A request can
 * be built from the agent's last chat messages plus a new user message, or passed in ready-made.
 * Either way, this object is set as its source before the agent sends it.
 */
package telbedor.lang.ai.agent.assistant;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.World;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.ChatAssistant;
import telbedor.lang.ai.agent.ChatTaskExecutor;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;

/**
 * 用于聊天形式的交互记录
 */
public class ChatResultAssistant extends AbstractChatAssistant {
	String request;
	ChatAssistant lastChatAssistant;
	ChatTaskExecutor lastChatTaskExecutor;
	List<ChatMessage> chatMessageList;//当前处理任务的消息列表，结果会添加到这里面
	
	/**
	 * 
	 * @param agent，所属的AI Agent的实现
	 * @param result，输出的内容
	 * @param actionContext，ActionContext
	 */
	public ChatResultAssistant(Agent agent, String result, ActionContext actionContext) {
		// The configuration thing is always the shared ChatAssistant prototype. The agent's
		// assistant and executor are captured now so that doUpdate can restore them after this
		// exchange temporarily takes over.
		super(agent, World.getInstance().getThing("telbedor.swt.app.editors.ai.prototypes.ChatAssistant"), actionContext);
		lastChatAssistant = agent.getLastAssistant();
		lastChatTaskExecutor = agent.getChatTaskExecutor();
	}
	
	/**
	 * 设置响应消息的存储列表
	 * @param chatMessageList
	 */
	public void setChatMessageList(List<ChatMessage> chatMessageList) {
		this.chatMessageList = chatMessageList;
	}
	
	/**
	 * 获取响应消息的存储列表
	 * @return
	 */
	public List<ChatMessage> getChatMessageList() {
		return chatMessageList;
	}
	
	public ChatAssistant getLastChatAssistant() {
		return lastChatAssistant;
	}
	
	/**
	 * Use this to change which assistant and executor are restored when the reply arrives.
	 */
	public void setLastChatAssistant(ChatAssistant lastChatAssistant, ChatTaskExecutor lastChatTaskExecutor) {
		this.lastChatAssistant = lastChatAssistant;
		this.lastChatTaskExecutor = lastChatTaskExecutor;
	}
	
	public void chat(String request) {
		ChatRequest chatRequest = new ChatRequest();
		List<ChatMessage> messageList = agent.getLastChatMessages();
		// With no earlier messages the conversation starts from an empty list, so the request then
		// holds only the new user message.
		if (messageList == null) {
			messageList = new ArrayList<>();
		}
		messageList.add(ChatMessage.newUserMessage(request));
		chatRequest.setMessages(messageList);
		chatRequest.setSource(this);
		// Trims the message list with a limit of 128 before the agent sends it, so long histories
		// do not go out whole.
		chatRequest.removeMessageByMaxTokens(128);
		this.request = request;
		
		agent.request(this, chatRequest, agent.getChatService().getTools());
	}
	
	public void chat(ChatRequest request) {
		request.setSource(this);
		request.removeMessageByMaxTokens(128);
		
		agent.request(this, request, agent.getChatService().getTools());
	}

	@Override
	public void doUpdate(ChatRequest request, ChatResponse response) {
		// Restoring the saved assistant and executor first hands control back to whatever was
		// active before this exchange started.
		agent.setLastAssistant(lastChatAssistant);
		agent.setChatTaskExecutor(lastChatTaskExecutor);
		agent.fireFinished(true);
		
		// The list must have been set with setChatMessageList before a reply arrives. If the last
		// entry is already an assistant message, the new content replaces its text; otherwise a
		// new assistant message is appended. For example, [user] becomes [user, assistant], while
		// [user, assistant] keeps its length and only the last text changes.
		if (!chatMessageList.isEmpty() && chatMessageList.get(chatMessageList.size() - 1).isAssistantMessage()) {
			//最后一条是Assistant消息，那么更新之
			chatMessageList.get(chatMessageList.size() - 1).setContent(response.getContent());
		}else {
			chatMessageList.add(ChatMessage.newAssistantMessage(response.getContent()));
		}
	}

	@Override
	public void doUpdate(String content) {
		// Same restore-and-store steps as the other overload, for a reply that arrives as plain
		// content.
		agent.setLastAssistant(lastChatAssistant);
		agent.setChatTaskExecutor(lastChatTaskExecutor);
		agent.fireFinished(true);
		
		if (!chatMessageList.isEmpty() && chatMessageList.get(chatMessageList.size() - 1).isAssistantMessage()) {
			//最后一条是Assistant消息，那么更新之
			chatMessageList.get(chatMessageList.size() - 1).setContent(content);
		}else {
			chatMessageList.add(ChatMessage.newAssistantMessage(content));
		}
	}

	@Override
	public String getChatContextName() {
		return "consistency";
	}
	
}
