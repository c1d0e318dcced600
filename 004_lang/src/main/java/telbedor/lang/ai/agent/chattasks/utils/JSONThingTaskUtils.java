package telbedor.lang.ai.agent.chattasks.utils;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class JSONThingTaskUtils {
	/** Whether the last getThing of this thread created the node. */
	private static final ThreadLocal<Boolean> created = ThreadLocal.withInitial(() -> Boolean.FALSE);
	
	/**
	 * Finds the node for a path of names below editThing ("a/b"), creating the missing ones with
	 * the descriptor of their parent, so a new node is the same kind of thing as its parent.
	 */
	public static Thing getThing(Thing editThing, String path, Thing taskThing, ActionContext actionContext) {
		boolean isNew = false;
		Thing current = editThing;
		for(String name : path.split("[/]")) {
			if(name.isEmpty()) {
				continue;
			}
			Thing child = null;
			for(Thing thing : current.getChilds()) {
				if(name.equals(thing.getMetadata().getName())) {
					child = thing;
					break;
				}
			}
			if(child == null) {
				Thing descriptor = current.getDescriptor();
				child = new Thing(descriptor != null ? descriptor.getMetadata().getPath() : null);
				child.set("name", name);
				current.addChild(child);
				isNew = true;
			}
			current = child;
		}
		created.set(isNew);
		return current;
	}
	
	public static boolean isNew() {
		return created.get();
	}
}
