package telbedor.lang.ai.app;

import org.xmeta.Thing;

import telbedor.lang.ai.agent.AgentPreviewer;

/**
 * The previewer of a ChatAgent: an AgentPreviewer that can be turned away and offers its tools.
 */
public interface ChatAgentPreviewer extends AgentPreviewer {
	/**
	 * ChatAgent已有在用的预览器，这个预览器不会被使用
	 */
	public void onNotUse();
	
	/**
	 * 预览器提供的工具，可以为null
	 */
	public Thing getTools();
}
