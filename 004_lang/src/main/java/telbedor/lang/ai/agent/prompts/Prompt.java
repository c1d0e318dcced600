/*
 * Holds one prompt fragment and the data that decides where it goes. The fluent setters return
 * this so role, type, weight and overwrite can be chained, and create builds a fragment from a
 * Prompt thing's attributes. PromptList reads the package-private fields directly to deduplicate,
 * sort and route the fragments.
 */
package telbedor.lang.ai.agent.prompts;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * 提示词片段，按dataPath放到结构化的提示词中。type：0角色档案，10需求列表，20系统或需求，60输出格式；
 * 同一类型内按weight排序，overwrite为true时替换PromptList中dataPath相同的片段。
 */
public class Prompt {
	/**
	 * Declared as Object so that non-string content can be passed; PromptList formats such content
	 * as JSON.
	 */
	Object prompt;
	Thing thing;
	Thing source;
	/**
	 * Defaults to 20, the system-or-requirement slot, when no type is given.
	 */
	byte type = 20;
	String role;
	int weight;
	boolean overwrite;
	String dataPath;
	
	public Prompt(Object prompt, Thing thing, Thing source) {
		this.prompt = prompt;
		this.thing = thing;
		this.source = source;
	}
	
	public Prompt(Object prompt, Thing thing, Thing source, byte type) {
		this(prompt, thing, source);
		this.type = type;
	}
	
	public Prompt role(String role) {
		this.role = role;
		return this;
	}
	
	public Prompt type(byte type) {
		this.type = type;
		return this;
	}
	
	public Prompt weight(int weight) {
		this.weight = weight;
		return this;
	}
	
	public Prompt overwrite(boolean overwrite) {
		this.overwrite = overwrite;
		return this;
	}
	
	public Prompt prompt(String prompt) {
		this.prompt = prompt;
		return this;
	}
	
	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}
	
	/**
	 * 任务事物下的Prompt子事物的create动作：属性prompt是内容，role、type、weight、dataPath、overwrite同名。
	 * 变量task是所属的任务。
	 */
	public static Object create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		// A missing type falls back to 20, and the int is cast to byte, so the value must fit in
		// -128..127.
		Prompt p = new Prompt(self.getString("prompt"), self, self, (byte) self.getInt("type", 20));
		p.role(self.getStringBlankAsNull("role"));
		p.weight(self.getInt("weight", 0));
		p.overwrite(self.getBoolean("overwrite"));
		// A blank dataPath becomes null, so PromptList.addPrompt never deduplicates this fragment.
		p.setDataPath(self.getStringBlankAsNull("dataPath"));
		return p;
	}
}
