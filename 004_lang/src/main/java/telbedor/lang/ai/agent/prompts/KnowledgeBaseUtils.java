package telbedor.lang.ai.agent.prompts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

public class KnowledgeBaseUtils {
	/**
	 * The knowledge bases the attribute ai_knowledgeBase of the edit thing names, as maps of
	 * name, label, description and path; the same rules as Agent.getKnowledgeBases: paths one group
	 * a line and comma-separated within a line, paths that resolve to no thing skipped.
	 */
	public static List<Object> getKnowledgeBase(Thing editThing, ActionContext actionContext){
		List<Object> knowledgeList = new ArrayList<>();
		String ai_knowledgeBase = editThing.getStringBlankAsNull("ai_knowledgeBase");
		if(ai_knowledgeBase != null) {
			for(String paths : ai_knowledgeBase.split("[\n]")) {
				for(String path : paths.trim().split("[,]")) {
					Thing knowledgeThing = World.getInstance().getThing(path);
					if(knowledgeThing != null) {
						Map<String, Object> knowledge = new HashMap<>();
						knowledge.put("name", knowledgeThing.getMetadata().getName());
						knowledge.put("label", knowledgeThing.getMetadata().getLabel());
						knowledge.put("description", knowledgeThing.getMetadata().getDescription());
						knowledge.put("path", knowledgeThing.getMetadata().getPath());
						knowledgeList.add(knowledge);
					}
				}
			}
		}
		return knowledgeList;
	}
}
