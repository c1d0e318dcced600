/*
 * Turns the text from the thing's getJson action into plain Java data: a JSON object becomes a Map
 * and an array becomes a List. A quoted string loses its outer quotes, and other text becomes an
 * Integer, else a Double, else stays as trimmed text.
 */
package telbedor.lang.api.json;

import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.util.JacksonFormator;

public class JSONStringObject {
	public static Object toJsonMapData(ActionContext actionContext) throws Exception {
		Thing self = (Thing) actionContext.getObject("self");
		String json = (String) self.doAction("getJson", actionContext);
		// Null or empty text is returned before trimming. Whitespace-only text instead reaches the
		// number parsing and comes back as an empty string.
		if(json == null || json.isEmpty()){
			return json;
		}
		json = json.trim();
		if(json.startsWith("{")){
			return JacksonFormator.parse(json, Map.class);
		}else if(json.startsWith("[")){
			return JacksonFormator.parse(json, List.class);
		}else if(json.startsWith("\"")) {
			return json.substring(1, json.length() - 1);
		}else{
			// Example: "42" gives Integer 42. "4.5" fails the int parse and gives Double 4.5.
			// "abc" fails both and stays a String.
			try {
				return Integer.parseInt(json);
			}catch(Exception e) {
				try {
					return Double.parseDouble(json);
				}catch(Exception ee) {
					return json;
				}
			}
		}
	}
	
	//JsonProperty属性
	public static String getJsonAttributeName(ActionContext actionContext) {
		// Reads the "thing" entry, not "self", and returns that thing's metadata name.
		Thing thing = (Thing) actionContext.getObject("thing");
		return thing.getMetadata().getName();
	}
}
