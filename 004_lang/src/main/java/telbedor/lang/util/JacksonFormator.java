package telbedor.lang.util;

import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON to and from objects through one shared ObjectMapper. Properties the target class does not
 * have are skipped.
 */
public class JacksonFormator {
	private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	
	public static ObjectMapper getObjectMapper() {
		return mapper;
	}
	
	public static <T> T parse(String json, Class<T> type) throws JsonProcessingException {
		return mapper.readValue(json, type);
	}
	
	public static <T> T parse(String json, TypeReference<T> type) throws JsonProcessingException {
		return mapper.readValue(json, type);
	}
	
	public static String formatObject(Object object) throws JsonProcessingException {
		return formatObject(object, false);
	}
	
	public static String formatObject(Object object, boolean pretty) throws JsonProcessingException {
		if(pretty) {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
		}else {
			return mapper.writeValueAsString(object);
		}
	}
	
	/**
	 * Builds an unsaved thing of the descriptor from JSON data: plain values become attributes, an
	 * object becomes a child thing, a list of objects one child thing per object; a child's type
	 * name is its key and its descriptor the descriptor's child of that name. Lists of plain values
	 * are kept as attribute values.
	 */
	public static Thing parseThing(Map<String, Object> data, Thing descriptor, ActionContext actionContext) {
		return parseThing(data, descriptor.getMetadata().getPath());
	}
	
	@SuppressWarnings("unchecked")
	private static Thing parseThing(Map<String, Object> data, String descriptorPath) {
		Thing thing = new Thing(descriptorPath);
		for(String key : data.keySet()) {
			Object value = data.get(key);
			String childDescriptorPath = descriptorPath + "/@" + key;
			if(value instanceof Map) {
				thing.addChild(parseThing((Map<String, Object>) value, childDescriptorPath));
			}else if(value instanceof List && !((List<Object>) value).isEmpty() && ((List<Object>) value).get(0) instanceof Map) {
				for(Object item : (List<Object>) value) {
					thing.addChild(parseThing((Map<String, Object>) item, childDescriptorPath));
				}
			}else {
				thing.put(key, value);
			}
		}
		return thing;
	}
}
