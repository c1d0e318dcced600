/*
 * Answers one page request per call: it looks up the DemoWorld thing and its stage, fills an
 * ordered map for the chosen command and writes that map as JSON with the shared mapper. The stage
 * is fetched again through StageManager on every call, so state reflects whichever stage belongs
 * to the world thing at that moment. The chat, ui and answer commands go through static helpers
 * keyed by the World instance, not through the stage. An unknown or missing cmd still gets a JSON
 * object, holding an error key.
 */
package telbedor.things.livingworld;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import com.fasterxml.jackson.databind.ObjectMapper;

import telbedor.lang.stage.Actor;
import telbedor.lang.stage.Scene;
import telbedor.lang.stage.Stage;
import telbedor.lang.stage.StageManager;
import telbedor.lang.stage.actors.WorldAgent8;
import telbedor.lang.stage.actors.WorldChatLog;
import telbedor.lang.stage.actors.WorldObjectActor;
import telbedor.lang.stage.actors.WorldTask;
import telbedor.lang.stage.actors.WorldUIComponentFactory;

/**
 * The web API of the living world (httpDo of _local.world.WorldApi), JSON by cmd:
 * setupStatus ({"status":"ok"} once the DemoWorld stage runs), state (agents, tasks, objects),
 * chat (the last 100 entries of the chat log), ui (the pending UI requests) and answer (id, value: the
 * answer to a UI request as JSON).
 */
public class WorldApi {
	/**
	 * One mapper serves all requests, both to parse an answer value and to write every reply.
	 */
	static final ObjectMapper mapper = new ObjectMapper();
	
	public static String httpDo(ActionContext actionContext) throws Exception {
		String cmd = (String) actionContext.getObject("cmd");
		World world = World.getInstance();
		Thing worldThing = world.getThing(Setup.WORLD);
		// Without the world thing the stage stays null; setupStatus then reports starting, and
		// state reports running false with three empty lists.
		Stage stage = worldThing == null ? null : StageManager.getStage(worldThing);
		// Insertion order is kept, so the JSON keys appear in the order they are put, e.g.
		// running, agents, tasks, objects.
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if("setupStatus".equals(cmd)) {
			result.put("status", stage != null && stage.isRunning() ? "ok" : "starting");
		} else if("state".equals(cmd)) {
			List<Object> agents = new ArrayList<Object>();
			List<Object> tasks = new ArrayList<Object>();
			List<Object> objects = new ArrayList<Object>();
			// With no stage an empty list stands in, so the loops run zero times.
			for(Scene scene : stage == null ? new ArrayList<Scene>() : stage.getSceneList()) {
				for(Actor actor : scene.getActorList()) {
					// Each actor lands in at most one list, the first branch that matches; actors
					// of any other type are left out.
					if(actor instanceof WorldAgent8) {
						agents.add(((WorldAgent8) actor).getStateMap());
					} else if(actor instanceof WorldTask) {
						WorldTask task = (WorldTask) actor;
						Map<String, Object> t = new LinkedHashMap<String, Object>();
						// The task's name is its id; the tests key the tasks by it, e.g. slogan or
						// dinner.
						t.put("id", task.getName());
						t.put("content", task.getContent());
						t.put("claimedBy", task.getClaimedBy());
						t.put("done", task.isDone());
						t.put("error", task.getError());
						t.put("result", task.getResult());
						tasks.add(t);
					} else if(actor instanceof WorldObjectActor) {
						WorldObjectActor object = (WorldObjectActor) actor;
						Map<String, Object> o = new LinkedHashMap<String, Object>();
						o.put("label", object.getLabel());
						o.put("result", object.getResult());
						objects.add(o);
					}
				}
			}
			result.put("running", stage != null && stage.isRunning());
			result.put("agents", agents);
			result.put("tasks", tasks);
			result.put("objects", objects);
		} else if("chat".equals(cmd)) {
			result.put("chat", WorldChatLog.recent(world, 100));
		} else if("ui".equals(cmd)) {
			// The page's poll is what answers requests left unanswered too long.
			WorldUIComponentFactory.expire(world);
			result.put("requests", WorldUIComponentFactory.snapshot(world));
		} else if("answer".equals(cmd)) {
			String value = (String) actionContext.getObject("value");
			// The value is JSON text, so "\"饺子\"" becomes the string 饺子 and 3 becomes a number; no
			// value gives an empty string, and malformed JSON throws out of httpDo.
			Object answer = value == null ? "" : mapper.readValue(value, Object.class);
			result.put("ok", WorldUIComponentFactory.complete(world, (String) actionContext.getObject("id"), answer));
		} else {
			// A missing cmd lands here too, giving "unknown cmd: null".
			result.put("error", "unknown cmd: " + cmd);
		}
		return mapper.writeValueAsString(result);
	}
}
