/*
 * Contract for a preview tied to an agent: it has its own ActionContext, shows a preview Thing,
 * reacts to selection, runs a named action list reporting through an ActionCallback, and supports
 * refresh and a disposed check.
 */
package telbedor.lang.ai.agent;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.util.ActionCallback;

public interface AgentPreviewer {
	public ActionContext getPreviewContext();
	
	public void setAgent(Agent agent);
	
	public Agent getAgent();
	
	public void setPreviewThing(Thing thing);

	/**
	 * 选中Thing的时候触发
	 */
	public void selectThing(Thing thing);
	
	public void doAction(ActionCallback<Object> callback, String actionListId, Object...args) throws Exception;
	
	public void refresh();
	
	public Object getInfo();
	
	public boolean isDisposed();

}
