package telbedor.lang.ai.agent;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class RoleProfile {
	Thing thing;
	ActionContext actionContext;
	
	public RoleProfile(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
	}

	public Thing getThing() {
		return thing;
	}
	
	/**
	 * Returns the map built by JsonKnowledgeBase from this thing's children.
	 */
	public Object getPrompt() {
		return JsonKnowledgeBase.getKnowledge(thing, actionContext);
	}
	
	/**
	 * Does nothing for a blank path or null content. Names are matched exactly and
	 * case-sensitively, unlike the dot paths in JsonKnowledgeBase. The content replaces that of a
	 * child of the same name.
	 */
	public void addKnowledge(String path, Object content) {
		if(path == null || path.trim().isEmpty()) {
			return;
		}
		if(content == null) {
			return;
		}
		Thing jsonKnowledgeBase = null;
		for(Thing child : thing.getChilds()) {
			if(child.getMetadata().getName().equals(path)) {
				//名称相同，认为是已经存在
				jsonKnowledgeBase = child;
				break;
			}
		}
		if(jsonKnowledgeBase == null) {
			jsonKnowledgeBase = new Thing("telbedor.lang.ai.agent.JsonKnowledgeBase/@JsonKnowledge");
			jsonKnowledgeBase.set("name", path);
			thing.addChild(jsonKnowledgeBase);
		}
		// The content is kept as the code of a JsonKnowledge, which getPrompt reads.
		jsonKnowledgeBase.set("code", String.valueOf(content));
		thing.save();
	}
	
	/**
	 * Same rules as addKnowledge, but the content is appended to that of a child of the same name,
	 * on a new line.
	 */
	public void appendKnowledge(String path, Object content) {
		if(path == null || path.trim().isEmpty()) {
			return;
		}
		if(content == null) {
			return;
		}
		Thing jsonKnowledgeBase = null;
		for(Thing child : thing.getChilds()) {
			if(child.getMetadata().getName().equals(path)) {
				//名称相同，认为是已经存在
				jsonKnowledgeBase = child;
				break;
			}
		}
		if(jsonKnowledgeBase == null) {
			jsonKnowledgeBase = new Thing("telbedor.lang.ai.agent.JsonKnowledgeBase/@JsonKnowledge");
			jsonKnowledgeBase.set("name", path);
			thing.addChild(jsonKnowledgeBase);
		}
		// The content is appended to the code of the JsonKnowledge, which getPrompt reads.
		String code = jsonKnowledgeBase.getStringBlankAsNull("code");
		jsonKnowledgeBase.set("code", code != null ? code + "\n" + content : String.valueOf(content));
		thing.save();
	}
}
