package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.util.JacksonFormator;

public class Tools {
	public static String toJson(ActionContext actionContext) throws Exception{
		// Calls getTools on every child, not only ToolSet children, and drops tools whose map data
		// is null.
		Thing self = (Thing) actionContext.getObject("self");
		
		List<Object> tools = new ArrayList<Object>();
		for(Thing toolSetThing : self.getChilds()) {
			List<Thing> toolList = (List<Thing>) toolSetThing.doAction("getTools", actionContext);
			if(toolList != null) {
				for(Thing tool : toolList) {
					Object data = tool.doAction("toMapData", actionContext);
					if(data != null) {
						tools.add(data);
					}
				}
			}
		}
        
		return JacksonFormator.formatObject(tools, true);
	}
	
	public static Object toolToMapData(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		Thing tool = (Thing) self.doAction("getTool", actionContext);
		if(tool != null) {
			return tool.doAction("toMapData", actionContext);
		}
		// Null when self resolves no tool.
		return null;
	}
	
	/**
	 * 获取当前绑定的Tools下的所有所辖的Tool
	 */
	public static List<Thing> getTools(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		List<Thing> tools = new ArrayList<Thing>();
		// Tools from ToolSets come first, then the direct Tool children. Duplicates are kept.
		for(Thing toolSet : self.getChilds("ToolSet")) {
			List<Thing> toolSetTools = (List<Thing>) toolSet.doAction("getTools", actionContext);
			if(toolSetTools != null) {
				tools.addAll(toolSetTools);
			}
		}
		
		tools.addAll(self.getChilds("Tool"));
		
		return tools;
	}
}
