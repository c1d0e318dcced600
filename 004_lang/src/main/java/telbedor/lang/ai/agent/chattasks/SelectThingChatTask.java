/*
 * Selects things in the agent's edit tree from a model's JSON list of paths. update unfences and
 * parses the reply, clears the current selection when clearSelection is set, then adds each entry
 * whose path resolves through getThing. Entries without a path and paths that do not resolve are
 * skipped.
 */
package telbedor.lang.ai.agent.chattasks;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.util.JacksonFormator;
import telbedor.lang.util.code.CodeUtils;

public class SelectThingChatTask {

	public static boolean update(ActionContext actionContext) throws JsonProcessingException {
		Thing self = (Thing) actionContext.getObject("self");
		String content = (String) actionContext.getObject("content");
		content = CodeUtils.trimMarkdown(content);
		Agent agent = (Agent) actionContext.getObject("agent");
		Thing rootThing = agent.getEditThing();
		List<Map<String, Object>> list = JacksonFormator.parse(content, List.class);
		
		if(self.getBoolean("clearSelection")) {
			//清空所有已经选中的
			agent.getAgentThingSelector().clearSelection();
		}
		
		for(Map<String, Object> data : list) {
			String id = (String) data.get("path");
			if(id != null) {
				Thing thing = getThing(rootThing, id);
				if(thing != null) {
					agent.getAgentThingSelector().addSelectThing(thing);
				}
			}
		}
		
		return true;
	}

	/**
	 * The path is relative to the root, and each "/"-separated name picks the first child with
	 * that name at its level; for example, "a/b" finds child a of the root and then a's child b,
	 * and any miss returns null.
	 */
	public static Thing getThing(Thing rootThing, String id) {
		String[] names = id.split("[/]");
		if(names.length <= 0) {
			return null;
		}
		Thing current = rootThing;
		for(int i=0; i<names.length; i++) {
			boolean have = false;
			
			for(Thing thing : current.getChilds()) {
				if(thing.getMetadata().getName().equals(names[i])) {
					current = thing;
					have = true;
					break;
				}
			}
			
			if(!have) {
				//没有这个路径
				return null;
			}
		}
		return current;
	}

}
