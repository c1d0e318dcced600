/*
 * Merges a model's JSON list into the children of the executor's edit thing and saves it. update
 * unfences and parses the reply. updateChildren matches each entry to an existing child by name
 * and merges its attributes, or creates a child whose descriptor is picked by the entry's type. A
 * nested "children" list in an entry recurses the same way.
 */
package telbedor.lang.ai.agent.chattasks;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.ChatTask;
import telbedor.lang.util.JacksonFormator;
import telbedor.lang.util.code.CodeUtils;

public class JsonThingChatTask {
	
	public static boolean update(ActionContext actionContext) throws JsonProcessingException {
		ChatTask task = (ChatTask) actionContext.getObject("task");
		String content = (String) actionContext.getObject("content");
		// Models fence their JSON; the fence is cut as SelectThingChatTask does.
		content = CodeUtils.trimMarkdown(content);
		
		Thing editThing = task.getExecutor().getEditThing();
		
		List<Map<String, Object>> children = JacksonFormator.parse(content, List.class);
		updateChildren(editThing, children);
		
		editThing.save();
		
		return true;
	}
	
	/**
	 * Existing children not named in the list are left unchanged, and an entry with a null name
	 * never matches, so it creates a new child.
	 */
	public static void updateChildren(Thing thing, List<Map<String, Object>> children) {
		for(Map<String, Object> child : children) {
			boolean have = false;
			String name = (String) child.get("name");
			
			for(Thing childThing : thing.getChilds()) {
				if(childThing.getMetadata().getName().equals(name)) {
					List<Map<String, Object>> childChildren = (List<Map<String, Object>>) child.get("children");
					// The nested list is removed before putAll so it is not stored as an attribute
					// of the child.
					child.remove("children");
					childThing.getAttributes().putAll(child);
					
					if(childChildren != null) {
						updateChildren(childThing, childChildren);
					}
					
					have = true;
					break;
				}
			}
			
			if(!have) {
				String type = (String) child.get("type");
				Thing descriptor = null;
				
				for(Thing desc : thing.getAllChildsDescriptors()) {
					if(desc.getMetadata().getName().equals(type)) {
						descriptor = desc;
						break;
					}
				}
				
				// When no child descriptor has the entry's type name, the thing is built with a
				// null descriptor path.
				Thing childThing = new Thing(descriptor!=null ? descriptor.getMetadata().getPath() : null);
				List<Map<String, Object>> childChildren = (List<Map<String, Object>>) child.get("children");
				child.remove("children");
				childThing.getAttributes().putAll(child);
				thing.addChild(childThing);
				
				if(childChildren != null) {
					updateChildren(childThing, childChildren);
				}
			}
		}
	}
}
