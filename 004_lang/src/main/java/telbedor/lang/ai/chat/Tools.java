/*
 * Builds the function-calling tool definitions for a thing that holds tools. getTools gathers
 * tools from each ToolSet child and then adds the direct Tool children. toJson asks each tool for
 * its toMapData and serializes the list. toMapData and getFunction build the type/function wrapper
 * from the tool's name, description and parameters schema. Each method reads the current thing as
 * "self" from the action context and passes that same context down to the actions it calls.
 */
package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.util.JacksonFormator;

public class Tools {
	public static String toJson(ActionContext actionContext) throws Exception{
		// Takes the tools from self's getTools (ToolSets and direct Tool children) and drops tools
		// whose map data is null.
		Thing self = (Thing) actionContext.getObject("self");
		
		List<Object> tools = new ArrayList<Object>();
		// Dispatched as an action, so a thing may supply its own getTools.
		List<Thing> toolList = (List<Thing>) self.doAction("getTools", actionContext);
		if(toolList != null) {
			for(Thing tool : toolList) {
				Object data = tool.doAction("toMapData", actionContext);
				if(data != null) {
					tools.add(data);
				}
			}
		}
        
		// An empty or missing tool list still yields a JSON array.
		return JacksonFormator.formatObject(tools, true);
	}
	
	/**
	 * Tool的工具数据：{"type":"function","function":{name, description, parameters}}，name是事物的名字，
	 * parameters是属性parameters中的JSON Schema，没有时是一个没有属性的对象。
	 */
	public static Map<String, Object> toMapData(ActionContext actionContext) throws Exception {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("type", "function");
		data.put("function", getFunctionData(actionContext));
		return data;
	}
	
	/**
	 * Tool的函数定义的JSON：{name, description, parameters}。
	 */
	public static String getFunction(ActionContext actionContext) throws Exception {
		return JacksonFormator.formatObject(getFunctionData(actionContext));
	}
	
	private static Map<String, Object> getFunctionData(ActionContext actionContext) throws Exception {
		Thing self = (Thing) actionContext.getObject("self");
		// A missing or blank parameters attribute becomes an object schema with no properties, so
		// every function definition carries a parameters object.
		String parameters = self.getString("parameters");
		Map<String, Object> function = new LinkedHashMap<String, Object>();
		function.put("name", self.getMetadata().getName());
		function.put("description", self.getString("description"));
		function.put("parameters", parameters == null || parameters.trim().isEmpty() ?
				JacksonFormator.parse("{\"type\":\"object\",\"properties\":{}}", Map.class) : JacksonFormator.parse(parameters, Map.class));
		return function;
	}
	
	public static Object toolToMapData(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		// Returns null when getTool finds no tool.
		Thing tool = (Thing) self.doAction("getTool", actionContext);
		if(tool != null) {
			return tool.doAction("toMapData", actionContext);
		}
		return null;
	}
	
	/**
	 * 获取当前绑定的Tools下的所有所辖的Tool
	 */
	public static List<Thing> getTools(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		List<Thing> tools = new ArrayList<Thing>();
		// ToolSet tools come before direct Tool children, and duplicates are not removed.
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
