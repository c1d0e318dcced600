package telbedor.lang.stage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.executor.Executor;

/**
 * A scene of a stage. Its actors are made by the create action of the scene thing's children (with
 * self = the child and scene = this scene), and each frame update runs them in order.
 */
public class Scene {
	private static final String TAG = Scene.class.getName();
	
	Thing thing;
	ActionContext actionContext;
	int sortWeight = 0;
	/** Actors made from the child things, in child order. */
	private List<Actor> defaultActorList = new CopyOnWriteArrayList<Actor>();
	private Map<Thing, Actor> thingActors = new HashMap<Thing, Actor>();
	
	public Scene(Thing thing, Stage stage) {
		this.thing = thing;
		actionContext = new ActionContext();
		actionContext.g().put("stage", stage);
		actionContext.g().put("scene", this);
		checkThingUpdate();
	}
	
	/**
	 * Makes an actor for each child thing that has none yet and drops the actors of removed children.
	 */
	public void checkThingUpdate() {
		List<Actor> actors = new ArrayList<Actor>();
		Map<Thing, Actor> made = new HashMap<Thing, Actor>();
		for(Thing child : thing.getChilds()) {
			Actor actor = thingActors.get(child);
			if(actor == null) {
				try {
					Object obj = child.doAction("create", actionContext, "scene", this);
					if(obj instanceof Actor) {
						actor = (Actor) obj;
					}
				} catch(Exception e) {
					Executor.warn(TAG, "Create actor exception, thing=" + child.getMetadata().getPath(), e);
				}
			}
			if(actor != null) {
				actors.add(actor);
				made.put(child, actor);
			}
		}
		thingActors = made;
		defaultActorList = new CopyOnWriteArrayList<Actor>(actors);
	}
	
	/**
	 * Runs every actor once; a failing actor does not stop the others.
	 */
	public void update(float delta) {
		for(Actor actor : defaultActorList) {
			try {
				actor.doAction(delta);
			} catch(Exception e) {
				Executor.warn(TAG, "Actor exception, actor=" + actor.getName() + ", scene=" + thing.getMetadata().getPath(), e);
			}
		}
	}
	
	public List<Actor> getActorList() {
		return defaultActorList;
	}
	
	public String getName() {
		return thing.getMetadata().getName();
	}
	
	public Thing getThing() {
		return thing;
	}
	
	public ActionContext getActionContext() {
		return actionContext;
	}
	
	public void setSortWeight(int sortWeight) {
		this.sortWeight = sortWeight;
	}
	
	public static Scene create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Stage stage = (Stage) actionContext.getObject("stage");
		return new Scene(self, stage);
	}
}
