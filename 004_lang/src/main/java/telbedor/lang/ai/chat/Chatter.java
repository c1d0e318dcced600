/*
 * Keeps one conversation as a ChatRequest message list and sends each new user message to a
 * ChatService as a blocking, asynchronous or streamed request. The nested ChatterChatListener is
 * registered on the service, updates the chatter's shared state (streaming flag, chatFuture,
 * partial stream message, totalUsage), then passes each callback on in a fixed order: registered
 * ChatListeners, the single ChatterListener, then same-named actions on the configuring Thing. A
 * service must be set before any request method, since each one calls chatService directly. The
 * static methods are Thing action entry points that build chatters, answer web requests, or log
 * callbacks through Executor.
 */
package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.TokenUsage;
import telbedor.lang.ai.completion.CompletionChatService;
import telbedor.lang.ai.completion.CompletionService;
import telbedor.lang.executor.Executor;
import telbedor.lang.util.UtilData;

public class Chatter {
    /**
     * Carries the running message list that every request sends; the request methods append to it
     * and the rollback and clear methods edit it in place.
     */
    ChatRequest chatRequest = new ChatRequest();
    
    /**
     * Messages restored by clearMessages; the constructor's prompt messages go only into
     * chatRequest, not into this list.
     */
    List<ChatMessage> prompts = new ArrayList<>();
    
    ChatService chatService;
    
    /**
     * Kept free of duplicates by addChatListener, which tests with equals before adding.
     */
    List<ChatListener> listeners = new ArrayList<ChatListener>();
    
    /**
     * Default of 6, replaced in the Thing constructor by the getMaxContextSize action.
     */
    int maxContextSize = 6;
    
    Thing thing;
    
    ActionContext actionContext;
    
    // 正在进行流式输出的ChatMessage对象，输出完成后重置
    ChatMessage streamTempMessage;
    
    /**
     * Grows with each onResult and with each streamed chunk that reports usage, and is never reset
     * here.
     */
    TokenUsage totalUsage = new TokenUsage();
    
    ChatterListener listener;
    
    /**
     * One instance per chatter, so setChatService can detach exactly the object it attached to the
     * previous service.
     */
    ChatterChatListener chatListener = new ChatterChatListener(this);
    
    /**
     * Set only by requestStream while the stream is still running; every finish, exception or
     * error callback sets it back to null.
     */
    ChatFuture chatFuture;
    
    /**
     * True from just before a stream is sent until onStreamRequestFinished, onException or
     * onError; httpDo polls it.
     */
    boolean streaming = false;
    
    public ChatterListener getListener(){
    	return listener;
    }
    
    public void setListener(ChatterListener listener){
    	this.listener = listener;
    }
    
    public Chatter(){
    	
    }
    
    /**
     * Reads its settings from the Thing's actions, lets the chat service Thing initialise itself
     * with this chatter, then seeds chatRequest with the prompt's messages rendered from the
     * prompt values.
     */
    public Chatter(Thing thing, ActionContext actionContext){
        this.thing = thing;
        this.actionContext = actionContext;
        // The action's result is unboxed, so it must return a non-null Integer.
        maxContextSize = (Integer) thing.doAction("getMaxContextSize", actionContext);
        Thing chatService = (Thing) thing.doAction("getChatService", actionContext);
        if(chatService != null) {
            // The service Thing receives this chatter as "chatter"; the constructor itself does
            // not assign chatService.
            chatService.doAction("init", actionContext, new Object[] {"chatter", this});
        }
        
        Thing prompt = (Thing) thing.doAction("getPrompt", actionContext);
        Map<String, Object> promptValues = (Map<String, Object>) thing.doAction("getPromptValues", actionContext);
        if(prompt != null) {
            List<ChatMessage> messageList = (List<ChatMessage>) prompt.doAction("toMessages", actionContext, new Object[] {"values", promptValues});
            if(messageList != null) {
                chatRequest.addMessages(messageList);
            }
        }
    }
    
    public ChatRequest getChatRequest() {
    	return chatRequest;
    }
    
    public void setChatRequest(ChatRequest chatRequest) {
    	this.chatRequest = chatRequest;
    }
    
    public ActionContext getActionContext() {
        return actionContext;
    }
    
    /**
     * 累计的Token用量
     * @return TokenUsage
     */
    public TokenUsage getTotalUsage() {
        return totalUsage;
    }
    
    public Thing getThing() {
        return thing;
    }
    
    public ChatService getChatService() {
        return chatService;
    }
    
    /**
     * The create action may return a ChatService, used as is, or a CompletionService, wrapped in
     * CompletionChatService; any other result, null included, leaves the current service in place.
     */
    public void setChatService(Thing chatServiceThing){
        Object obj = chatServiceThing.doAction("create", actionContext);
        ChatService chatService = null;
        if(obj instanceof ChatService) {
            chatService = (ChatService) obj;
        }else if(obj instanceof CompletionService){
            chatService = new CompletionChatService((CompletionService) obj);
        }
        
        if(chatService != null) {
            setChatService(chatService);
        }
    }
    
    /**
     * The old service loses chatListener first so its callbacks stop reaching this chatter; the
     * new service must not be null, since addChatListener is called on it.
     */
    public void setChatService(ChatService chatService) {
        if(this.chatService != null) {
            this.chatService.removeChatListener(chatListener);
        }
        this.chatService = chatService;
        this.chatService.addChatListener(chatListener);
    }
    
    public void addChatListener(ChatListener chatListener) {
        if(!listeners.contains(chatListener)) {
            listeners.add(chatListener);
        }
    }
    
    public boolean removeChatListener(ChatListener chatListener) {
        return listeners.remove(chatListener);
    }
    
    /**
     * Appends the user message, blocks for the reply and returns the text of the first choice;
     * callbacks from chatListener carry the rest of the outcome.
     */
    public String request(String content) {
    	if(listener != null){
    		listener.startChatting(chatService);
    	}
    	
        chatRequest.addMessage(ChatMessage.newUserMessage(content));
        
        ChatResponse response = chatService.request(chatRequest);
        return response.getChoices().get(0).getContent();
    } 
    
    /**
     * Returns right after sending; the reply, error or exception arrives later through
     * chatListener.
     */
    public void requestAsync(String content) {
    	if(listener != null){
    		listener.startChatting(chatService);
    	}
    	
        chatRequest.addMessage(ChatMessage.newUserMessage(content));
        chatService.requestAsync(chatRequest);
    } 
    
    /**
     * Reply chunks arrive through onStreamResult and the end through onStreamRequestFinished, or
     * onException/onError on failure.
     */
    public void requestStream(String content) {
    	if(listener != null){
    		listener.startChatting(chatService);
    	}
    	
    	// 重置停止标志，允许重新请求
    	chatRequest.resetAborted();
    	
        chatRequest.addMessage(ChatMessage.newUserMessage(content));
        // 标记开始新的请求
        chatRequest.setFinished(false);
        // 修复可能存在的孤儿工具调用
        chatRequest.repairOrphanToolCalls();
        // Set before sending: a quick reply may finish the stream before requestStream returns.
        streaming = true;
        ChatFuture future = chatService.requestStream(chatRequest);
        // A stream that already finished or failed keeps no stale future.
        if(streaming) {
        	chatFuture = future;
        }
    } 
    
    public boolean isStreaming() {
    	return streaming;
    }
    
    /**
     * chatRequest is set from field initialisation on, so the usual path only raises its abort
     * flag and returns true; chatFuture.stop is reached only when chatRequest is null, and with
     * neither it still returns true.
     */
    public boolean stopStream() {
    	if(chatRequest != null) {
    		chatRequest.abort();
    		return true;
    	}
    	
    	if(chatFuture != null) {
    		return chatFuture.stop();
    	}else {
    		return true;
    	}
    }
    
    public void addMessage(ChatMessage chatMessage) {
    }
    
    /**
     * t is cast to Exception, so another Throwable would throw ClassCastException; the request
     * string is not passed on.
     */
    protected void fireChatServiceException(String request, Throwable t) {
        for(ChatListener chatListener : listeners) {
            chatListener.onException(getChatService(), chatRequest, (Exception) t);
        }
    }
    
    /**
     * 修复请求失败后的消息状态，移除孤立的用户问题
     * 调用时机：请求失败后（onException/onError），确保下次请求前消息列表处于正确状态
     */
    public void rollbackFailedRequest() {
        // Edits the live list from getMessages; for example [system, user "hi"] becomes [system],
        // while [system, user, assistant] stays unchanged because its last role is not user.
        List<ChatMessage> messages = chatRequest.getMessages();
        if(messages.isEmpty()) return;
        
        // 检查最后一条消息是否是孤立的用户问题
        ChatMessage last = messages.get(messages.size() - 1);
        if("user".equals(last.getRole())) {
            // 移除本轮失败的用户请求
            messages.remove(messages.size() - 1);
        }
    }
    
    /**
     * Returns a copy, so callers can change it without touching chatRequest; the first choice of
     * the stored response is appended unless that same object is already last, and an empty list
     * stays empty.
     */
    public List<ChatMessage> getMessageList(){
        List<ChatMessage> messages = new ArrayList<ChatMessage>(chatRequest.getMessages());
        
        // 将ChatRequest中的Response添加到消息列表中
        if(chatRequest.getResponse() != null && chatRequest.getResponse().getChoices() != null && !chatRequest.getResponse().getChoices().isEmpty()) {
        	ChatMessage responseMsg = chatRequest.getResponse().getChoices().get(0);
        	// 避免重复添加（如果消息列表最后一条已经是该消息）
        	if(!messages.isEmpty() && messages.get(messages.size() - 1) != responseMsg) {
        		messages.add(responseMsg);
        	}
        }
        
        return messages;
    }
    
    /**
     * Replaces the whole history; prompts are not added back unless messageList contains them.
     */
    public void setMessageList(List<ChatMessage> messageList){
        chatRequest.getMessages().clear();
        chatRequest.addMessages(messageList);
    }
    
    /**
     * Stores the list itself rather than a copy and resets the history to just these messages;
     * null leaves the history empty.
     */
    public void setPrompts(List<ChatMessage> messageList){
        this.prompts = messageList;
        this.chatRequest.getMessages().clear();
        if(this.prompts != null) {
            this.chatRequest.addMessages(this.prompts);
        }
    }
    
    /**
     * 静态提示词
     * @return List<ChatMessage>
     */
    public List<ChatMessage> getPrompts(){
        return prompts;
    }
    
    public int getMaxContextSize() {
        return maxContextSize;
    }
    
    public void setMaxContextSize(int maxContextSize) {
        this.maxContextSize = maxContextSize;
    }
    
    /**
     * 清空会话记录和上下文
     */
    public void clearMessages() {
        chatRequest.getMessages().clear();
        if(prompts != null) {
            chatRequest.addMessages(prompts);
        }
    }
    
    /**
     * Builds a fresh chatter on each call and keeps no reference to it.
     */
    public static Chatter run(ActionContext actionContext) {
        Thing self = (Thing) actionContext.getObject("self");
        
        return new Chatter(self, actionContext);
    }
    
    public static Chatter create(ActionContext actionContext) {
        Thing self = (Thing) actionContext.getObject("self");
        
        Chatter chatter = new Chatter(self, actionContext);
        // Stored under the Thing's name, so a later create for a Thing with the same name replaces
        // this entry.
        actionContext.g().put(self.getMetadata().getName(), chatter);
        return chatter;
    }
    
    /**
     * 网页聊天：/do?sc=聊天器事物的路径&message=...[&stream=true]。同一个事物的各次请求使用同一个Chatter，
     * 即同一个对话，返回本次的回复。
     */
    public static String httpDo(ActionContext actionContext) throws InterruptedException {
        Thing self = (Thing) actionContext.getObject("self");
        String message = (String) actionContext.getObject("message");
        // Keying on class name plus Thing path gives each chatter Thing one shared conversation
        // across all web requests.
        String key = Chatter.class.getName() + ":" + self.getMetadata().getPath();
        Chatter chatter;
        // Locking on the class lets only one thread create and store the chatter for a key; the
        // requests made afterwards run outside the lock.
        synchronized(Chatter.class) {
            chatter = (Chatter) World.getInstance().getData(key);
            if(chatter == null) {
                chatter = new Chatter(self, actionContext);
                World.getInstance().setData(key, chatter);
            }
        }
        
        if(!UtilData.isTrue(actionContext.getObject("stream"))) {
            return chatter.request(message);
        }
        
        chatter.requestStream(message);
        // 等待流结束，最多5分钟
        long endTime = System.currentTimeMillis() + 300000;
        while(chatter.isStreaming() && System.currentTimeMillis() < endTime) {
            Thread.sleep(20);
        }
        // 最后的assistant消息是整个回复，续写的也合在其中（The last assistant message is the whole reply.）
        ChatMessage reply = chatter.chatRequest.getLastMessage();
        // A non-assistant last message, such as the user's own question after a rollback, gives an
        // empty string.
        return reply == null || !reply.isAssistantMessage() ? "" : reply.getContent();
    }
    
    /**
     * Default handlers for the chatter Thing's callback actions; each one only logs under the
     * Thing's path.
     */
    public static void doOnException(ActionContext actionContext) {
        Thing self = (Thing) actionContext.getObject("self");
        Exception e = (Exception) actionContext.getObject("e");
        
        Executor.warn(self.getMetadata().getPath(), "Request error", e);
    }
    
    public static void doOnError(ActionContext actionContext) {
        Thing self = (Thing) actionContext.getObject("self");
        String code = (String) actionContext.getObject("code");
        String msg = (String) actionContext.getObject("msg");
        
        Executor.warn(self.getMetadata().getPath(), code + ": " + msg);
    }
    
    public static void doOnResult(ActionContext actionContext) {
        Thing self = (Thing) actionContext.getObject("self");
        Object result = actionContext.getObject("result");
        
        Executor.info(self.getMetadata().getPath(), "Result: " + result);
    }
    
    public static void doOnStreamResult(ActionContext actionContext) {
        Thing self = (Thing) actionContext.getObject("self");
        Object result = actionContext.getObject("result");
        boolean end = (Boolean) actionContext.getObject("end");
        
        Executor.info(self.getMetadata().getPath(), "Stream end=" + end + ", result: " + result);
    }
    
    public static void doOnStreamRequestFinished(ActionContext actionContext) {
        Thing self = (Thing) actionContext.getObject("self");
        
        Executor.info(self.getMetadata().getPath(), "OnEnd");
    }
    
	public static void doOnToolCalls(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		
		Executor.info(self.getMetadata().getPath(), "doOnToolCalls");
	}
	
	public static void doOnToolCallExecuted(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		
		Executor.info(self.getMetadata().getPath(), "doOnToolCallExecuted");
	}
    
    /**
     * Each callback first updates the chatter's state, then notifies ChatListeners, the
     * ChatterListener and the Thing's action, in that order.
     */
    static class ChatterChatListener implements ChatListener{
        Chatter chatter;
        
        ChatterChatListener(Chatter chatter){
            this.chatter = chatter;
        }
        
        @Override
        public void onResult(ChatService chatService, ChatRequest request, ChatResponse response) {
            // Each ChatListener gets a new ChatResponse around this clone, while the
            // ChatterListener is given the service's own first choice.
            ChatMessage message = response.getChoices().get(0).clone();
            
            // 累计本次消息产生的token
            chatter.totalUsage.add(response.getChoices().get(0).getUsage());
            
            // 事件分发
            for(ChatListener chatListener : chatter.listeners) {
                chatListener.onResult(chatService, request, new ChatResponse(request, message));
            }
            
            //界面，测试控制台
            if(chatter.listener != null){
            	chatter.listener.onChatServiceResult(response.getChoices().get(0));
            	chatter.listener.chatStopped();
            }
            
            // 响应监听器
            if(chatter.thing != null) {
                chatter.thing.doAction("onResult", chatter.actionContext, new Object[] {"chatter", chatter, "chatService", chatService, "result", message, "request", request});
            }
        }
        
        @Override
        public void onStreamResult(ChatService chatService, ChatRequest request, ChatResponse response, boolean end) {
            // Chunks without choices are not accumulated, but their usage is counted and they reach
            // the listeners with their end flag.
            if(response.getChoices() == null || response.getChoices().isEmpty()) {
                // A chunk without choices still adds its usage and is passed on with its end flag,
                // but nothing is merged into the stream message.
                if(response.getUsage() != null) {
                    chatter.totalUsage.add(response.getUsage());
                }
                for(ChatListener chatListener : chatter.listeners) {
                    chatListener.onStreamResult(chatService, request, response, end);
                }
                return;
            }
            
            ChatMessage message = response.getChoices().get(0).clone();
            // Each chunk's clone is labelled assistant, so the accumulated message carries that
            // role.
            message.setRole("assistant");
            // The first chunk becomes the accumulator and every later chunk is merged into it
            // until the stream finishes or fails.
            if(chatter.streamTempMessage == null) {
                chatter.streamTempMessage = message;
            }else {
                chatter.streamTempMessage.merge(message);
            }
            
            // 累计本次消息产生的token
            if(response.getUsage() != null) {
                chatter.totalUsage.add(response.getUsage());
            }
            
            // The accumulated message is kept after end, so onStreamRequestFinished passes it to
            // onChatServiceResult and then clears it.
                        
            // 事件分发：流式
            for(ChatListener chatListener : chatter.listeners) {
                chatListener.onStreamResult(chatService, request, response, end);
            }
            
            //界面，测试控制台
            if(chatter.listener != null){
            	// chatStopped is called for every chunk with choices, not only the last one.
            	chatter.listener.chatStopped();
            }
            
            // 响应监听器：流式
            if(chatter.thing != null) {
                chatter.thing.doAction("onStreamResult", chatter.actionContext, new Object[] {"chatter", chatter, "chatService", chatService, "result", message, "end", end, "request", request, "response", response});
            }
        }

        @Override
        public void onStreamRequestFinished(ChatService chatService, ChatRequest request) {
            // Cleared before any listener runs, so a poller such as httpDo may continue while the
            // callbacks below are still running.
            chatter.chatFuture = null;
            chatter.streaming = false;
            
            // Taking the message and clearing the field lets the next stream start a new
            // accumulator.
            ChatMessage result = chatter.streamTempMessage;
            if(chatter.streamTempMessage != null) {
                chatter.streamTempMessage = null;
            }
            
            // 事件分发
            for(ChatListener listener : chatter.listeners) {
                listener.onStreamRequestFinished(chatService, request);
            }
            
            //界面，测试控制台
            if(chatter.listener != null){
            	if(result != null){
            		chatter.listener.onChatServiceResult(result);
            	}
            	chatter.listener.chatStopped();
            }
            
            // 响应监听器
            if(chatter.thing != null) {
                chatter.thing.doAction("onStreamRequestFinished", chatter.actionContext, new Object[] {"chatter", chatter, "chatService", chatService, "request", request});
            }
        }
        
        @Override
        public void onException(ChatService chatService, ChatRequest request, Exception e) {
        	// Rolling back drops the unanswered user message so a retry does not send it twice,
        	// and the partial stream message is discarded too.
        	chatter.chatFuture = null;
        	chatter.streaming = false;
            // 修复请求失败后的消息状态，移除孤立的用户问题
            chatter.rollbackFailedRequest();
            
            if(chatter.streamTempMessage != null) {
                chatter.streamTempMessage = null;
            }
            
            // 事件分发
            for(ChatListener chatListener : chatter.listeners) {
                chatListener.onException(chatService, request, e);
            }
            
            if(chatter.listener != null){
            	chatter.listener.onException(e);
            	chatter.listener.chatStopped();
            }
            
            // 响应监听器
            if(chatter.thing != null) {
                chatter.thing.doAction("onException", chatter.actionContext, new Object[] {"chatter", chatter, "chatService", chatService, "e", e, "request", request});
            }
            
        }
        
        @Override
        public void onError(ChatService chatService, ChatRequest request, ChatResponseError error) {
            // Same cleanup as onException, because an error reply also ends the request.
            chatter.chatFuture = null;
            chatter.streaming = false;
            // 修复请求失败后的消息状态，移除孤立的用户问题
            chatter.rollbackFailedRequest();
            
            if(chatter.streamTempMessage != null) {
                chatter.streamTempMessage = null;
            }
            
            // 事件分发
            for(ChatListener chatListener : chatter.listeners) {
                chatListener.onError(chatService, request, error);
            }
            
            if(chatter.listener != null){
            	chatter.listener.onError(error.getId(), error.getMessage());
            	chatter.listener.chatStopped();
            }
            
            // 响应监听器
            if(chatter.thing != null) {
                chatter.thing.doAction("onError", chatter.actionContext, new Object[] {"chatter", chatter, "chatService", chatService, "code", error.getId(), "msg", error.getMessage(), "request", request});
            }
            
        }
        
		@Override
		public boolean onToolCalls(ChatService chatService, ChatRequest request, ChatResponse response) {
			// Starts as true and is ANDed with each vote, so any single false prevents execution;
			// for example, votes true and false give false.
			boolean execute = true;
			
			// 事件分发
			for(ChatListener chatListener : chatter.listeners) {
				// &= does not short-circuit, so every listener is still called after an earlier
				// veto.
				execute &= chatListener.onToolCalls(chatService, request, response);
			}
			
			//界面 测试控制台
			if(chatter.listener != null){
				// The ChatterListener is only informed and has no vote, since its method returns
				// nothing.
				chatter.listener.onToolCalls(request, response);
			}
			
			// 响应监听器
			if(chatter.thing != null) {
				Object result = chatter.thing.doAction("onToolCalls", chatter.actionContext, 
					new Object[] {
						"chatter", chatter, "chatService", chatService, 
						"request", request, "response", response
					});
				// A null result from the Thing's action counts as approval; anything else must
				// pass UtilData.isTrue.
				execute &= result == null || UtilData.isTrue(result);
			}
			
			chatter.addMessage(response.getChoices().get(0));
			
			return execute;
		}

		@Override
		public void onToolCallExecuted(ChatService chatService, ChatRequest request, ChatResponse response, ToolCall toolCall, ChatMessage toolMessage) {
			// A null toolMessage is still reported to every listener; only the addMessage call is
			// skipped.
			if(toolMessage != null){
				chatter.addMessage(toolMessage);
			}
			
			// 事件分发
			for(ChatListener chatListener : chatter.listeners) {
				chatListener.onToolCallExecuted(chatService, request, response, toolCall, toolMessage);
			}
			
			//界面 测试控制台
			if(chatter.listener != null){
				chatter.listener.onToolCallExecuted(request, response, toolCall, toolMessage);
			}
			
			// 响应监听器
			if(chatter.thing != null) {
				chatter.thing.doAction("onToolCallExecuted", chatter.actionContext, 
					new Object[] {
						"chatter", chatter, "chatService", chatService, 
						"request", request, "response", response,
						"toolCall", toolCall, "toolMessage", toolMessage
					});
			}
		}

		@Override
		public String getName() {
			// A chatter built with the no-arg constructor has no Thing, so the class name stands
			// in as its name.
			if(chatter.getThing() != null) {
				return chatter.getThing().getMetadata().getName();
			}else {
				return Chatter.class.getName();
			}
		}
    }
}
