/*
 * Connects event dispatch to a chat service: each incoming event becomes a ChatRequest built from
 * the configured prompts plus the running conversation history. The handler registers itself as
 * the service's listener, so results, stream chunks, errors and exceptions come back through the
 * callbacks. Every callback reads the Event stored in the request's data, attaches the outcome
 * under a key such as onResult or onError, and dispatches it onward. The history list is shared
 * state: eventToChatRequest appends the user turn, onResult or onStreamRequestFinished append the
 * reply, and addToMessages caps its length. The static methods serve as thing actions for building
 * requests, resolving the service and creating the handler.
 */
package telbedor.lang.event.ai.chat;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.PromptProvider;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ChatServiceUtil;
import telbedor.lang.ai.chat.ToolCall;
import telbedor.lang.event.AbstractThingEventHandler;
import telbedor.lang.event.Event;
import telbedor.lang.executor.Executor;

/**
 * 对话处理器
 * 
 *
 */
public class ChatHandler extends AbstractThingEventHandler implements ChatListener{
	private static final String TAG = ChatHandler.class.getName();
	/**
	 * Null when the service thing's create action returns null; handleEvent then reports an
	 * onError event instead of sending a request.
	 */
	ChatService chatService;
	Thing chatPrompt;
	/**
	 * Fixed messages copied to the front of every request built from plain event data; may be null
	 * until getSystemChatMessage creates the list.
	 */
	List<ChatMessage> prompts;
	/**
	 * Conversation history of user and assistant turns, cut down by addToMessages to at most
	 * maxSessionCount entries.
	 */
	List<ChatMessage> messages = new ArrayList<ChatMessage>();
	int maxSessionCount = 10;
	/**
	 * Selects sync, async or, for any other value, streaming requests in handleEvent.
	 */
	String requestMethod;
	
	public ChatHandler(Thing thing, ActionContext actionContext) {
		super(thing, actionContext);
		// Falls back to the default service thing when none is configured; registering this object
		// as listener is what lets the service's callbacks reach it.
		Thing chatServiceThing = (Thing) thing.doAction("getChatService", actionContext);
		if(chatServiceThing == null){
			chatServiceThing = ChatServiceUtil.getDefaultChatService();
		}
		chatService = (ChatService) chatServiceThing.doAction("create", actionContext);
		if(chatService == null) {
			Executor.warn(TAG, "Chat service is not defined, thing=" + thing.getMetadata().getPath());
		}else {
			chatService.addChatListener(this);
		}
		
		chatPrompt = (Thing) thing.doAction("getPrompt", actionContext);
		if(chatPrompt != null) {
			prompts = (List<ChatMessage>) chatPrompt.doAction("toMessages", actionContext);
		}
		
		requestMethod = (String) thing.doAction("getRequestMethod", actionContext);
		if(requestMethod == null) {
			requestMethod = "stream";
		}
		// Values below 1 are raised to 1, since addToMessages trims by comparing the list size
		// against this limit.
		maxSessionCount = (int) thing.doAction("getMaxSessionCount", actionContext);
		if(maxSessionCount < 1) {
			maxSessionCount = 1;
		}
	}
	
	@Override
	protected void init() {
		super.init();
		// Reads the limit again on initialisation, keeping the same lower bound of 1.
		maxSessionCount = (int) thing.doAction("getMaxSessionCount", actionContext);
		if(maxSessionCount < 1) {
			maxSessionCount = 1;
		}
	}

	/**
	 * 返回或者创建一个Role为system的ChatMessage，注意，如果原来有，则不设置，如果不存在，则创建并添加到prompts最前面
	 * @return
	 */
	public ChatMessage getSystemChatMessage() {
		// With no prompts list, a new list is created that holds only the new system message.
		if(prompts == null) {
			prompts = new ArrayList<ChatMessage>();
			ChatMessage message = ChatMessage.newAssistantMessage("");
			message.setRole("system");
			prompts.add(message);
			return message;
		}else {
			boolean have = false;
			// Returns the first message whose role is system; when none exists, a new empty one is
			// inserted at index 0 so it leads every request built from the prompts.
			for(ChatMessage message : prompts) {
				if(message.getRole().equals("system")) {
					return message;
				}
			}
			
			if(!have) {
				ChatMessage message = ChatMessage.newAssistantMessage("");
				message.setRole("system");
				prompts.add(0, message);
				return message;
			}
		}
		return null;
	}
	/**
	 * Stores the text as addition content of the system message, creating that message first if
	 * the prompts lack one.
	 */
	public void setAdditionPrompt(String prompt) {
		getSystemChatMessage().setAdditionContent(prompt);
	}
	
	/**
	 * 返回ChatService
	 * @return
	 */
	public ChatService getChatService() {
		return chatService;
	}
	
	/**
	 * 返回保留的最大对话消息数量
	 * @return
	 */
	public int getMaxSessionCount() {
		return maxSessionCount;
	}
	
	/**
	 * 设置保留的最大对话消息数量
	 * @param maxSessionCount
	 */
	public void setMaxSessionCount(int maxSessionCount) {
		// The new limit takes effect on the next addToMessages call, which is where the list is
		// trimmed.
		this.maxSessionCount = maxSessionCount;
	}
	
	public List<ChatMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<ChatMessage> messages) {
		this.messages = messages;
	}

	public List<ChatMessage> getPrompts() {
		return prompts;
	}

	public void setPrompts(List<ChatMessage> prompts) {
		this.prompts = prompts;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public void setChatService(ChatService chatService) {
		// Detaches this listener from the previous service first so its callbacks stop reaching
		// this handler, then attaches to the new service when it is not null.
		if(this.chatService != null) {
			this.chatService.removeChatListener(this);
		}
		this.chatService = chatService;
		if(chatService != null) {
			chatService.addChatListener(this);
		}
	}

	void addToMessages(ChatMessage chatMessage) {
		if(chatMessage != null) {
			// A message with the same role as the last entry is merged into it by concatenating
			// content, so repeated inputs form one turn; for example a last user "Hi" plus a new
			// user " there" gives "Hi there".
			if(!messages.isEmpty() && messages.get(messages.size() - 1).getRole().equals(chatMessage.getRole())) {
				ChatMessage msg = messages.get(messages.size() - 1);
				msg.setContent(msg.getContent() + chatMessage.getContent());
			}else {
				messages.add(chatMessage);
			}
			
			// Drops the oldest entry, and also a following assistant reply, so history does not
			// open with an answer. With limit 2, [user, assistant] plus a new user makes three
			// entries; the first user is removed, then the leading assistant, leaving [user].
			while(messages.size() > maxSessionCount) {
				messages.remove(0);
				if(!messages.isEmpty() && messages.get(0).isAssistantMessage()) {
					messages.remove(0);
				}
			}
		}
	}

	@Override
	public void handleEvent(Event event) {
		// Without a service the event is dispatched with an onError payload of code -1; a warning
		// is logged only when dispatchEvent returns false.
		if(chatService == null) {
			ChatResponseError error = new ChatResponseError("-1", "Chat service is null");
			event.addEventData(this, "onError", error);
			if(!dispatchEvent(event)) {
				Executor.warn(TAG, "Chat service is null, can no handle event, thing=" + thing.getMetadata().getPath());
			}
			return;
		}
		
		//将Event转换为ChatRequest
		ChatRequest request = (ChatRequest) thing.doAction("eventToChatRequest", actionContext, "chatHandler", this, "event", event);
		if(request == null) {
			return;
		}
		request.setChatService(chatService);
		// Sync mode waits for the response and dispatches it on the original event. Async and
		// stream modes store event.copy() in the request, and the listener callbacks later read it
		// back through request.getData().
		if("sync".equals(requestMethod)) {
			request.setData(event);
			ChatResponse res = chatService.request(request);
			event.addEventData(this, "onResult", res);
			dispatchEvent(event);
		}else if("async".equals(requestMethod)) {
			request.setData(event.copy());
			chatService.requestAsync(request);
		}else {
			request.setData(event.copy());
			chatService.requestStream(request);
		}
	}
	
	@Override
	public void onResult(ChatService chatService, ChatRequest request, ChatResponse response) {
		response.setChatService(chatService);
		// Only the first choice is stored in history before the result event is dispatched.
		this.addToMessages(response.getChoices().get(0));
		
		Event event = (Event) request.getData();
		event.addEventData(this, "onResult", response);
		dispatchEvent(event);
	}

	@Override
	public void onStreamResult(ChatService chatService, ChatRequest request, ChatResponse response, boolean end) {
		// Each chunk is dispatched as it arrives and is not added to history; that happens once in
		// onStreamRequestFinished.
		response.setChatService(chatService);
		Event event = (Event) request.getData();
		event.addEventData(this, "onStreamResult", response);
		dispatchEvent(event);
	}
	
	@Override
	public void onStreamRequestFinished(ChatService chatService, ChatRequest request) {
		// The full response kept on the request, when it has choices, supplies the assistant turn
		// for history; the dispatched event then carries the request itself.
		if(request.getResponse() != null && !request.getResponse().getChoices().isEmpty()) {
			this.addToMessages(request.getResponse().getChoices().get(0));
		}
		
		Event event = (Event) request.getData();
		event.addEventData(this, "onStreamRequestFinished", request);
		dispatchEvent(event);
	}
	
	@Override
	public void onException(ChatService chatService, ChatRequest request, Exception e) {
		Event event = (Event) request.getData();
		event.addEventData(this, "onException", e);
		// A warning is logged only when dispatchEvent returns false.
		if(dispatchEvent(event)){
			
		}else {
			Executor.warn(TAG, "chat exception, thing=" + thing.getMetadata().getPath(), e);
		}
	}
	
	@Override
	public void onError(ChatService chatService, ChatRequest request, ChatResponseError error) {
		// Tags the error with its service before it is dispatched, following the same reporting
		// rule as onException.
		error.setChatService(chatService);
		Event event = (Event) request.getData();
		event.addEventData(this, "onError", error);
		if(dispatchEvent(event)){
			
		}else {
			Executor.warn(TAG, "chat handler return error, thing=" + thing.getMetadata().getPath() + ", error=" + error);
		}
	}
	
	@Override
	public boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response) {
		// Returns true without inspecting the tool calls.
		return true;
	}

	@Override
	public void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response, ToolCall toolCall,
			ChatMessage toolMessage) {
		
	}

	public static ChatRequest eventToChatRequest(ActionContext actionContext) {
		// Action behind eventToChatRequest: the self thing, the chatHandler and the event all come
		// from the action context.
		Thing self = (Thing) actionContext.getObject("self");
		ChatHandler chatHandler = (ChatHandler) actionContext.getObject("chatHandler");
		Event event = (Event) actionContext.getObject("event");
		
		// A ChatRequest carried as event data is returned unchanged, with no prompts or history
		// added.
		if(event.getData() instanceof ChatRequest) {
			return (ChatRequest) event.getData();
		}
		String prompt = null;
		// Other data supplies the prompt through PromptProvider or String.valueOf, so null data
		// becomes the text "null".
		if(event.getData() instanceof PromptProvider) {
			prompt = ((PromptProvider)event.getData()).getPrompt();
		}else {
			prompt = String.valueOf(event.getData());
		}
		
		ChatRequest request = new ChatRequest();
		if(chatHandler.prompts != null) {
			request.getMessages().addAll(chatHandler.prompts);
		}
		ChatMessage userMessage = ChatMessage.newUserMessage(prompt);
		// The user turn enters this handler's history before the request is assembled, so when no
		// history provider is set it is already in the history added below.
		chatHandler.addToMessages(userMessage);
		
		Object provider = self.doAction("getHistoryMessageProvider", actionContext);
		// When a ChatHandler supplies the history, its messages are used and this user message is
		// appended explicitly, since it was stored only in this handler's history.
		if(provider instanceof ChatHandler) {
			request.addMessages(((ChatHandler) provider).messages);
			request.addMessage(userMessage);
		}else {
			request.addMessages(chatHandler.messages);
		}
		
		String additionUserMessage = (String) self.doAction("getAdditionUserMessage", actionContext);
		if(additionUserMessage != null) {
			// Extra text is appended on a new line only when the last message in the request has
			// the user role. A copy takes it, so the message kept in history stays unchanged.
			ChatMessage message = request.getMessages().get(request.getMessages().size() - 1);
			if(message.getRole().equals("user")) {
				ChatMessage copy = message.clone();
				copy.setContent(message.getContent() + "\n" + additionUserMessage);
				request.getMessages().set(request.getMessages().size() - 1, copy);
			}
		}
		
		return request;
	}
	
	public static Thing getChatServiceFinal(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		// Resolves the service thing with the same default fallback as the constructor.
		Thing chatServiceThing = (Thing) self.doAction("getChatService", actionContext);
		if(chatServiceThing == null){
			chatServiceThing = ChatServiceUtil.getDefaultChatService();
		}
		return chatServiceThing;
	}	
	
	public static ChatHandler create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		ChatHandler chatHandler = new ChatHandler(self, actionContext);
		// Stores the new handler in the context's g() keyed by the thing's name.
		actionContext.g().put(self.getMetadata().getName(), chatHandler);
		return chatHandler;
	}
}
