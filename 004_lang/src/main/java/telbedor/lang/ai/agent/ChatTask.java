/*
 * Describes one chat task of an executor: its name, its context name, its thing and its owning
 * executor.
 */
package telbedor.lang.ai.agent;

import org.xmeta.Thing;

/**
 * 任务执行器中的一个对话任务，由任务事物的create动作创建。
 */
public interface ChatTask {
	public String getName();
	
	/**
	 * 对话上下文的名称，none表示每次使用临时的上下文
	 */
	public String getChatContextName();
	
	/**
	 * 任务事物，它的update等动作处理AI的返回
	 */
	public Thing getThing();
	
	public ChatTaskExecutor getExecutor();
}
