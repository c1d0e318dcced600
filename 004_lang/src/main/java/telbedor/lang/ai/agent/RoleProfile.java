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
	 * case-sensitively, unlike the dot paths in JsonKnowledgeBase. The thing is saved only when a
	 * new child is added.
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
			jsonKnowledgeBase = new Thing("telbedor.lang.ai.agent.JsonKnowledgeBase");
			jsonKnowledgeBase.set("name", path);
			thing.addChild(jsonKnowledgeBase);
			thing.save();
		}
	}
	
	/**
	 * Same rules as addKnowledge: a blank path or null content is ignored, and a save happens only
	 * when a child is created.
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
			jsonKnowledgeBase = new Thing("telbedor.lang.ai.agent.JsonKnowledgeBase");
			jsonKnowledgeBase.set("name", path);
			thing.addChild(jsonKnowledgeBase);
			thing.save();
		}
	}
}
