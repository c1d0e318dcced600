package telbedor.things.livingworld;

import org.xmeta.ActionContext;

import telbedor.lang.stage.Actor;
import telbedor.lang.stage.Scene;
import telbedor.lang.stage.actors.WorldObjectActor;
import telbedor.lang.stage.actors.WorldTask;

/**
 * The task board of the world (onTick of its WorldObjectActor): counts the scene's tasks by state and
 * shows the count as its result.
 */
public class TaskBoard {
	public static Object onTick(ActionContext actionContext) {
		WorldObjectActor object = (WorldObjectActor) actionContext.getObject("object");
		Scene scene = (Scene) actionContext.getObject("scene");
		int open = 0, doing = 0, done = 0, failed = 0;
		for(Actor actor : scene.getActorList()) {
			if(actor instanceof WorldTask) {
				WorldTask task = (WorldTask) actor;
				if(task.isDone()) {
					done++;
				} else if(task.getError() != null) {
					failed++;
				} else if(task.getClaimedBy() != null) {
					doing++;
				} else {
					open++;
				}
			}
		}
		String text = "待认领 " + open + " · 进行中 " + doing + " · 已完成 " + done + " · 失败 " + failed;
		object.setResult(text);
		return text;
	}
}
