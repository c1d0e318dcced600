/*
 * Keeps knowledge as a tree of Group and JsonKnowledge child things under a knowledge base thing
 * and serves it to agents. getKnowledge and ai_getContent read the tree into nested maps,
 * toChatMessage turns what the getKnowledge action returns into a system message, and
 * getAgentFeeder registers one JsonKnowledgeFeeder per base with the thing's agent. addKnowledge,
 * removeKnowledge and updateKnowledge edit the tree by dot-separated name paths and save the base
 * after a change.
 */
package telbedor.lang.ai.agent;

import java.util.HashMap;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.ActionException;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.feeders.JsonKnowledgeFeeder;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.util.JacksonFormator;

public class JsonKnowledgeBase {
	/**
	 * Keys are each child's full metadata path, not its name; a Group maps to a nested map and a
	 * JsonKnowledge to its code, and other kinds of children are ignored.
	 */
	public static Object getKnowledge(Thing self, ActionContext actionContext) {
		Map<String, Object> context = new HashMap<>();
		for(Thing child : self.getChilds()) {
			initKnowledge(child, context);
		}
		return context;
	}
	
	/**
	 * Same result as getKnowledge, with the base taken from 'self'.
	 */
	public static Object ai_getContent(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Map<String, Object> context = new HashMap<>();
		for(Thing child : self.getChilds()) {
			initKnowledge(child, context);
		}
		return context;
	}
	
	private static void initKnowledge(Thing child, Map<String, Object> parentContext) {
		if(child.isThingByName("JsonKnowledge")) {
			String code = child.getStringBlankAsNull("code");
			// Entries with blank code are left out, while an empty Group still yields an empty
			// map.
			if(code != null) {
				parentContext.put(child.getMetadata().getPath(), code);
			}
		}else if(child.isThingByName("Group")) {
			Map<String, Object> context = new HashMap<>();
			parentContext.put(child.getMetadata().getPath(), context);
			for(Thing gchild : child.getChilds()) {
				initKnowledge(gchild, context);
			}
		}
	}
	
	public static Object getKnowledge(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		return getKnowledge(self, actionContext);
	}
	
	public static ChatMessage toChatMessage(ActionContext actionContext) throws Exception {
		Thing self = (Thing) actionContext.getObject("self");
		// Goes through the getKnowledge action, not the static method, so whatever the thing's
		// action returns becomes the content.
		Object content = self.doAction("getKnowledge", actionContext);
		if(content == null) {
			return null;
		}
		
		// Strings are sent as they are; maps and other objects are formatted with JacksonFormator
		// first.
		if(content instanceof String) {
			return ChatMessage.newSystemMessage("当前知识库如下：\n" + content);
		}else {
			return ChatMessage.newSystemMessage("当前知识库如下：\n" + JacksonFormator.formatObject(content));
		}
	}
	
	public static JsonKnowledgeFeeder getAgentFeeder(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		// Locking on the base means two calls here for the same base cannot both add a feeder.
		synchronized (self) {
			Agent agent = AgentManager.getAgent(self);
			for(AgentFeeder feeder : agent.getFeeders()){
				if(feeder instanceof JsonKnowledgeFeeder){
					// Matched by identity with this base thing.
					if(((JsonKnowledgeFeeder) feeder).getJsonKnowledge() == self){
						return (JsonKnowledgeFeeder) feeder;
					}
				}
			}
			JsonKnowledgeFeeder feeder = new JsonKnowledgeFeeder(self);
			feeder.setAgent(agent);
			agent.addFeeder(feeder);
			return feeder;
		}
	}
	
	public static void addKnowledge(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String path = (String) actionContext.getObject("path");
		String content = (String) actionContext.getObject("content");
		if(path == null || path.isEmpty()) {
			throw new ActionException("path is null, can not add knowledge");
		}
		
		Thing currentTarget = self;
		// Segments match child names case-insensitively. Example: 'a.b' with an existing non-Group
		// child 'A' removes it, adds Group 'a' in its place, moves the old child under it, then
		// adds JsonKnowledge 'b' to the Group.
		String[] paths = path.split("[.]");
		for(int i=0; i<paths.length; i++) {
			
			Thing child = null;
			for(Thing gchild : currentTarget.getChilds()) {
				if(gchild.getMetadata().getName().equalsIgnoreCase(paths[i])) {
					child = gchild;
					break;
				}
			}
			// The last segment always adds a new JsonKnowledge; a child of the same name already
			// there stays beside it.
			if(i < paths.length - 1) {
				//不是最后一个
				if(child != null) {
					//现有节点
					if(child.isThingByName("Group")) {
						//是Group，直接往里面添加
						currentTarget = child;
					}else {
						//不是Group，新建Group替换原节点，原节点变成Group的子节点
						currentTarget.removeChild(child);
						Thing group = new Thing("telbedor.lang.ai.agent.JsonKnowledgeBase/@Group");
						group.set("name", paths[i]);
						currentTarget.addChild(group);
						group.addChild(child);
						currentTarget = group;
					}
				}else {
					Thing group = new Thing("telbedor.lang.ai.agent.JsonKnowledgeBase/@Group");
					group.set("name", paths[i]);
					currentTarget.addChild(group);
					currentTarget = group;
				}
			}else {
				//最后一个
				Thing knowledge = new Thing("telbedor.lang.ai.agent.JsonKnowledgeBase/@JsonKnowledge");
				knowledge.set("name", paths[i]);
				knowledge.set("code", content);
				currentTarget.addChild(knowledge);
			}
		}
		// Saved once, after the whole path is built.
		self.save();
	}
	
	public static boolean removeKnowledge(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String path = (String) actionContext.getObject("path");
		if(path == null || path.isEmpty()) {
			throw new ActionException("path is null, can not remove knowledge ");
		}
		Thing currentTarget = self;
		String[] paths = path.split("[.]");
		for(int i=0; i<paths.length; i++) {
			Thing child = null;
			for(Thing gchild : currentTarget.getChilds()) {
				if(gchild.getMetadata().getName().equalsIgnoreCase(paths[i])) {
					child = gchild;
					break;
				}
			}
			// A missing segment counts as already removed: true is returned and nothing is saved.
			if(child == null) {
				return true;
			}
			if(i < paths.length - 1) {
				//不是最后一个，移动到下一个
				currentTarget = child;
			}else {
				//最后一个
				currentTarget.removeChild(child);
			}
		}
		self.save();
		return true;
	}
	
	public static boolean updateKnowledge(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String path = (String) actionContext.getObject("path");
		String content = (String) actionContext.getObject("content");
		if(path == null || path.isEmpty()) {
			throw new ActionException("path is null, can not update knowledge ");
		}
		Thing currentTarget = self;
		String[] paths = path.split("[.]");
		for(int i=0; i<paths.length; i++) {
			Thing child = null;
			for(Thing gchild : currentTarget.getChilds()) {
				if(gchild.getMetadata().getName().equalsIgnoreCase(paths[i])) {
					child = gchild;
					break;
				}
			}
			// Unlike removeKnowledge, a missing segment gives false, with nothing changed or
			// saved.
			if(child == null) {
				return false;
			}
			if(i < paths.length - 1) {
				//不是最后一个，移动到下一个
				currentTarget = child;
			}else {
				//最后一个
				child.set("code", content);
			}
		}
		self.save();
		return true;
	}

}
