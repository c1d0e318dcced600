/*
 * Builds a chat task by forwarding create, in the same context, to the thing returned by
 * getChatTask.
 */
package telbedor.lang.ai.agent.chattasks;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class ProxyChatTask {

	public static Object create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Thing chatTaskThing = (Thing) self.doAction("getChatTask", actionContext);
		
		return chatTaskThing.doAction("create", actionContext);
	}
}
