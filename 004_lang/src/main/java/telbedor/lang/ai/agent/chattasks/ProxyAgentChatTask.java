/*
 * Delegates the update to the edit thing's feedProxyAgent action and always reports success.
 */
package telbedor.lang.ai.agent.chattasks;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class ProxyAgentChatTask {

	public static boolean update(ActionContext actionContext) {
		Thing editThing = (Thing) actionContext.getObject("editThing");
		
		editThing.doAction("feedProxyAgent", actionContext);
		
		return true;
	}
}
