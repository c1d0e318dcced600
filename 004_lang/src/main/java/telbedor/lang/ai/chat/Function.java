/*
 * Holds a tool call's function name and its arguments as JSON text, with a parsed Map cached
 * beside the text. appendArguments joins streamed pieces and clears the Map, and the next
 * getArgumentsMap parses the text again. setArguments keeps text and Map in step by formatting the
 * Map with Jackson.
 */
package telbedor.lang.ai.chat;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;

import telbedor.lang.util.JacksonFormator;

/**
 * 工具调用中的函数：函数名和参数。参数保留模型返回的JSON文本，流式返回时文本可能只是一个片段，
 * 需要时才解析为Map。
 */
public class Function {
	String name;
	/** 参数的JSON文本 */
	String arguments;
	/** 解析后的参数，arguments变化后重新解析 */
	Map<String, Object> argumentsMap;
	
	public Function(String name, String arguments) throws JsonProcessingException {
		this.name = name;
		this.arguments = arguments;
	}
	
	public Function(String name, Map<String, Object> arguments) {
		this.name = name;
		setArguments(arguments);
	}
	
	/**
	 * 从{"name", "arguments"}生成，arguments可以是JSON文本或Map。
	 */
	@SuppressWarnings("unchecked")
	public static Function fromMapData(Map<String, Object> map) {
		String name = (String) map.get("name");
		Object arguments = map.get("arguments");
		if(arguments instanceof Map) {
			return new Function(name, (Map<String, Object>) arguments);
		}
		// The Map constructor with null leaves both fields null. The raw value is then stored as
		// text, so a non-String value becomes its String.valueOf form.
		Function function = new Function(name, (Map<String, Object>) null);
		function.arguments = arguments == null ? null : String.valueOf(arguments);
		return function;
	}
	
	/**
	 * {"name", "arguments"}，arguments是JSON文本。
	 */
	public Map<String, Object> toMapData() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("name", name);
		data.put("arguments", getArguments());
		return data;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * 参数的JSON文本，没有参数时是"{}"。
	 */
	public String getArguments() {
		// Blank text counts as no arguments too, so "  " also gives "{}" and parses to an empty
		// Map.
		if(arguments == null || arguments.trim().isEmpty()) {
			return "{}";
		}
		return arguments;
	}
	
	public void setArguments(Map<String, Object> arguments) {
		this.argumentsMap = arguments;
		try {
			this.arguments = arguments == null ? null : JacksonFormator.formatObject(arguments);
		}catch(JsonProcessingException e) {
			throw new IllegalArgumentException("Can not format arguments of function " + name, e);
		}
	}
	
	/**
	 * 把参数文本解析为Map，文本不是一个完整的JSON对象（包括后面还有其它内容）时抛出异常。
	 */
	@SuppressWarnings("unchecked")
	public void parseArguments() throws Exception {
		String json = getArguments();
		// FAIL_ON_TRAILING_TOKENS rejects text such as {"a":1}{"b" from half-joined stream pieces.
		// Without it, Jackson would accept the first object and ignore the rest.
		argumentsMap = (Map<String, Object>) JacksonFormator.getObjectMapper().readerFor(Map.class)
				.with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readValue(json);
	}
	
	/**
	 * 解析后的参数，不能解析时返回null。
	 */
	@JsonIgnore
	public Map<String, Object> getArgumentsMap() {
		// A failed parse returns null and caches nothing, so calling again after more pieces are
		// appended tries the parse again.
		if(argumentsMap == null) {
			try {
				parseArguments();
			}catch(Exception e) {
				return null;
			}
		}
		return argumentsMap;
	}
	
	/**
	 * 合并流式返回的下一个片段：没有函数名时取片段的函数名，参数文本拼接在后面。
	 */
	void appendArguments(Function part) {
		if(name == null) {
			name = part.name;
		}
		if(part.arguments != null) {
			arguments = arguments == null ? part.arguments : arguments + part.arguments;
			argumentsMap = null;
		}
	}
}
