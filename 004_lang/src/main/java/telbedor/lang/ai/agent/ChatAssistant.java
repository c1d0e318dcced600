/*
 * Contract for the role that carries a chat for an agent. It exposes its defining Thing, the
 * edited thing, its action context and the name of its chat context. Results are applied through
 * doUpdate, either from a request/response pair or by update type, and a request id is tracked.
 */
package telbedor.lang.ai.agent;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;

/**
 * 处理对话的角色，不同的生成逻辑有可能用到不同的角色
 */
public interface ChatAssistant {
	public Agent getAgent();
	
	public void doUpdate(ChatRequest chatRequest, ChatResponse chatResponse);
	
	public void doUpdate(String updateType);
	
	public Thing getThing();
	
	public String getLabel();
	
	public Thing getEditThing();
	
	public ActionContext getActionContext();
	
	public String getChatContextName();

	public void setRequestId(long requestId);
	
	public long getRequestId();
}
