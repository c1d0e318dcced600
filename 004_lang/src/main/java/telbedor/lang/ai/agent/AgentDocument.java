/*
 * Writes and reads text documents in a tree of child things under self, found by a slash-separated
 * path. Writing creates any missing nodes along the way. Reading returns null as soon as a path
 * segment is missing.
 */
package telbedor.lang.ai.agent;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class AgentDocument {
	/**
	 * A null or empty docPath does nothing. For example, "Agent/specs/api" on a self without
	 * children creates Agent, then a Group named specs, then a Document named api, and sets the
	 * content on api. At each level the first child whose name matches is reused.
	 */
	public static void updateAgentDocument(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String docPath = (String) actionContext.getObject("docPath");
		String content = (String) actionContext.getObject("content");
		
		if(docPath == null || docPath.isEmpty()) {
			return;
		}
		
		Thing currentThing = self;
		String[] paths = docPath.split("[/]");
		for(int i=0; i<paths.length; i++) {
			String path = paths[i];
			
			boolean have = false;
			for(Thing child : currentThing.getChilds()) {
				if(child.getMetadata().getName().equals(path)) {
					currentThing = child;
					have = true;
					break;
				}
			}
			
			if(!have) {
				Thing newThing = null;
				// A new node's type depends only on where it sits in the path: the first segment
				// is Agent, middle segments are Group and the last is Document.
				if(i == 0) {
					newThing = new Thing("telbedor.lang.ai.agent.AgentDocument/@Agent");
				}else if(i < paths.length - 1) {
					newThing = new Thing("telbedor.lang.ai.agent.AgentDocument/@Agent/@Group");
				}else {
					newThing = new Thing("telbedor.lang.ai.agent.AgentDocument/@Agent/@Document");
				}
				newThing.put("name", path);
				currentThing.addChild(newThing);
				currentThing = newThing;
			}
		}
		
		currentThing.set("content", content);
	}
	
	/**
	 * Walks the path the same way as updateAgentDocument but never creates nodes.
	 */
	public static String getAgentDocument(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String docPath = (String) actionContext.getObject("docPath");
		
		if(docPath == null || docPath.isEmpty()) {
			return null;
		}
		
		Thing currentThing = self;
		String[] paths = docPath.split("[/]");
		for(String path : paths) {
			boolean have = false;
			for(Thing child : currentThing.getChilds()) {
				if(child.getMetadata().getName().equals(path)) {
					currentThing = child;
					have = true;
					break;
				}
			}
			
			if(!have) {
				return null;
			}
		}
		
		// Blank content is read as null, so a blank document looks the same as a missing one.
		return currentThing.getStringBlankAsNull("content");
	}

}
