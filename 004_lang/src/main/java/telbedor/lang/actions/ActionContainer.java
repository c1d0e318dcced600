package telbedor.lang.actions;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * A set of actions kept by a thing and run by name, the thing's own actions.
 */
public class ActionContainer {
	Thing thing;
	
	public ActionContainer(Thing thing) {
		this.thing = thing;
	}
	
	public Object doAction(String name, ActionContext actionContext, Object... params) {
		return thing.doAction(name, actionContext, params);
	}
}
