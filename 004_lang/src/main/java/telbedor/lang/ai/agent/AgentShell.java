/*
 * Operations a shell offers an agent: refresh, a disposed check and setting the tools Thing.
 */
package telbedor.lang.ai.agent;

import org.xmeta.Thing;

/**
 * Agent用到的操作命令
 */
public interface AgentShell{
	public void refresh();
	public boolean isDisposed();
	public void setTools(Thing tools);
}
