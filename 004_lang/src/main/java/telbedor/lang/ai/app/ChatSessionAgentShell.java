package telbedor.lang.ai.app;

import telbedor.lang.ai.agent.AgentShell;

/**
 * The shell of a ChatAgent's session: an AgentShell that also shows the session's apps.
 */
public interface ChatSessionAgentShell extends AgentShell {
	/**
	 * 会话的应用列表已改变，重新加载
	 */
	public void reloadApps();
}
