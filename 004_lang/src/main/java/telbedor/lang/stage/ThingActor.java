/*
 * Actor whose frame work is the thing's doAction action, run in the scene's context with dataMap
 * holding the scene, the actor and the current delta. The create action builds one for the
 * context's 'self' thing and 'scene' and publishes it under the thing's name. onException logs
 * failures reported for an actor.
 */
package telbedor.lang.stage;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.executor.Executor;

public class ThingActor extends AbstractThingActor {
	
	public ThingActor(Thing thing, Scene scene) {
		super(thing, scene);
		this.scene = scene;
		this.thing = thing;
		interval= thing.getInt("interval", 0);
		dataMap.put("scene", scene);
		dataMap.put("actor", this);
	}

	@Override
	public Object realDoAction(float delta) {
		// Overwritten each call, so doAction always sees this frame's delta.
		dataMap.put("delta", delta);
		return thing.doAction("doAction", scene.getActionContext(), dataMap);
	}

	public static Actor create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Scene scene = (Scene) actionContext.getObject("scene");
		ThingActor actor = new ThingActor(self, scene);
		actionContext.g().put(self.getMetadata().getName(), actor);
		return actor;
	}
	
	public static void onException(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Exception exception = (Exception) actionContext.getObject("exception");
		Executor.warn("Stage", "Actor do action error, actor=" + self.getMetadata().getPath(), exception);
	}
}
