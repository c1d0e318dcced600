/*
 * Callback contract through which an agent reports its lifecycle: changes of the current thing,
 * chat start, streaming, finish, error and exception, execution, tool calls, automatic update and
 * execution, and thing changes. The boolean results of onExecuted, onToolCalls, beforeAutoUpdate
 * and beforeAutoExecute gate the agent's next step, as their docs describe. The default methods do
 * nothing, so an implementation only has to supply the abstract ones.
 */
package telbedor.lang.ai.agent;

import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatResponseError;

public interface AgentListener {
	/**
	 * 改变当前的编辑Thing的时候触发
	 */
	public void onSetCurrentThing(Agent agent, Thing thing);
	
	/**
	 * 开始产生AI的时候触发
	 */
	public void onChatStart(Agent agent, Thing thing, ChatRequest chatRequest);
	
	/**
	 * 开始执行AI的时候触发，不失败就会执行到onExecuted
	 */
	public void onExecuting(Agent agent, Thing thing);
	
	/**
	 * 返回true将跳到onFinished继续执行
	 */
	public boolean onExecuted(Agent agent, Thing thing, Object result);
	
	/**
	 * AI调用完成的时候触发， onChatError， onChatException，onChatStreamResult等出现异常的时候不会调用此方法
	 */
	public void onChatFinished(Agent agent, Thing thing, ChatResponse response);
	
	/**
	 * 流式数据处理过程中调用
	 */
	public void onChatStreamResult(Agent agent, Thing thing, ChatResponse response);
	
	/**
	 * 出现工具调用并准备执行的时候触发，返回false将不会调用默认的工具调用，而是交给调用者自己去处理
	 */
	public boolean onToolCalls(Agent agent, ChatRequest chatRequest, ChatResponse response);
	
	/**
	 * 产生调用出错的时候触发
	 */
	public void onChatError(Agent agent, Thing thing, ChatResponseError chatResponseError);
	
	/**
	 * 产生异常的时候触发
	 */
	public void onChatException(Agent agent, Thing thing, Throwable throwable);
	
	/**
	 * 产生异常的时候触发
	 */
	public void onException(Agent agent, Throwable throwable);
	
	/**
	 * 最终无论成功还是失败都会调用的方法
	 */
	public void onFinished(Agent agent);
	
	/**
	 * No-op by default; override to react when the agent switches to another ChatAssistant or
	 * assistant Thing.
	 */
	default void onAssistantChanged(Agent agent, ChatAssistant chatAssistant){
		
	}
	
	default void onAssistantThingChanged(Agent agent, Thing assistant){
		
	}
	
	
	/**
	 * Receives the system content text for the agent as a plain string.
	 */
	public void onSystemContent(Agent agent, String content);
	
	/**
	 * 判断thing是否可以自动更新
	 */
	public boolean beforeAutoUpdate(Agent agent, Thing thing, ChatResponse response);
	
	/**
	 * 判断thing是否可以自动执行
	 */
	public boolean beforeAutoExecute(Agent agent, Thing thing);
	
	/**
	 * updateType is a free-form string naming the kind of update applied to the thing.
	 */
	public void onUpdated(Agent agent, Thing thing, ChatResponse response, String updateType);
	
	/**
	 * Executor and per-task hooks default to no-ops, like the thing-change hooks below, which
	 * ManagerAgentListener therefore leaves out.
	 */
	default void onStartExecutor(Agent agent, ChatTaskExecutor chatTaskExecutor) {
		
	}
	
	default void onStartChatTask(Agent agent, ChatTaskExecutor chatTaskExecutor, ChatTask chatTask) {
		
	}
	
	default void onThingUpdated(Agent agent, Thing thing) {
		
	}
	
	default void onThingAdded(Agent agent, Thing thing) {
		
	}
	
	default void onThingRemoved(Agent agent, Thing thing) {
		
	}

	default void onRefreshShell(Agent agent) {
		
	}
}
