/*
 * Applies a model's JSON list of node edits to the edit thing in the context, then saves it. The
 * reply is unfenced and parsed. When isReset is true, children not named by getKeepThings are
 * removed first. Each entry either sets attributes on the edit thing itself or is resolved through
 * JSONThingTaskUtils.getThing, and is then deleted or marked for creation or editing. Optional
 * child XML and an optional templated code attribute are added afterwards, and the whole run is
 * bracketed by the beforeUpdate and onUpdated hooks.
 */
package telbedor.lang.ai.agent.chattasks;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.util.UtilString;
import org.xml.sax.SAXException;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.chattasks.utils.JSONThingTaskUtils;
import telbedor.lang.util.JacksonFormator;
import telbedor.lang.util.code.CodeUtils;
import telbedor.lang.util.ThingUtils;
import telbedor.lang.util.UtilData;
import telbedor.lang.util.UtilTemplate;

public class JsonListThingChatTask {
	private static final String TAG = JsonListThingChatTask.class.getName();
	
	public static boolean update(ActionContext actionContext) throws IOException, ParserConfigurationException, SAXException, TemplateException {
		Thing self = (Thing) actionContext.getObject("self");
		Agent agent = (Agent) actionContext.getObject("agent");
		Thing editThing = (Thing) actionContext.getObject("editThing");
		String content = (String) actionContext.getObject("content");
		// Models fence their JSON; the fence is cut as SelectThingChatTask does.
		content = CodeUtils.trimMarkdown(content);
		
		self.doAction("beforeUpdate", actionContext);
		
		// Children are removed by index, so i-- re-checks the slot a later child slides into. For
		// example, with [a, b], removing a at 0 sets i to -1, then to 0, and b is checked.
		if(UtilData.isTrue(self.doAction("isReset", actionContext))) {
			//删除不在保留列表中的子节点
			List<String> keepThings = (List<String>) self.doAction("getKeepThings", actionContext);
			for(int i=0; i<editThing.getChilds().size(); i++) {
				Thing child = editThing.getChilds().get(i);
				boolean keep = false;
				
				// A null keep list keeps nothing, so every child is removed.
				if(keepThings != null) {
					//在保留的列表中
					for(String keepThing : keepThings) {
						if(child.isThingByName(keepThing)) {
							keep = true;
							break;
						}
					}
				}
				
				if(!keep) {
					//删除不在保留列中的所有对象
					editThing.getChilds().remove(i);
					i--;
				}
			}
		}
		
		// The reply must be a JSON array of objects; each object's keys become attributes of its
		// target.
		List<Map<String, Object>> nodes = JacksonFormator.parse(content, List.class);
		
		for(Map<String, Object> node : nodes) {
			String path = UtilData.getString(node.get("path"), null);
			// A missing path, "." or "/" addresses the edit thing itself; the path key is removed
			// so it is not stored as an attribute.
			if(path == null || ".".equalsIgnoreCase(path) || "/".equalsIgnoreCase(path)) {
				//更新editThing本身
				node.remove("path");
				editThing.getAttributes().putAll(node);
				continue;
			}
			String action = UtilData.getString(node.get("action"), null);
			String ai_generateType = UtilData.getString(node.get("ai_generateType"), null);
			Thing thing = null;
			if(path == null || (path.isEmpty() || path.equalsIgnoreCase("/"))){
				thing = editThing;
			}else{
				thing = JSONThingTaskUtils.getThing(editThing, path, self, actionContext);
			}
			// Every key of the entry, including path, action and requirement, is copied first, so
			// the flags written below replace any same-named keys.
			thing.getAttributes().putAll(node);
			if("delete".equalsIgnoreCase(action)) {
				// Only auto-check mode deletes outright, and only a thing with a parent; otherwise
				// the node stays and is marked deprecated and grey so a person can review it.
				if(agent.isAutoCheck() && thing.getParent() != null) {
					//自动检查时直接删除
					thing.getParent().removeChild(thing);
				}else {
					//添加删除标记，需要人工审核
					thing.put("th_deprecated", "true");
					thing.put("ai_editRequirement", node.get("requirement"));
					thing.set("th_nodeColor", "GREY");
					// The label follows the localized prefix, so that every language keeps it.
					thing.put("label", UtilString.getString("lang:d=删除-&en=Delete-", actionContext) + thing.getMetadata().getLabel());
				}
				continue;
			}else if(JSONThingTaskUtils.isNew()) {
				thing.put("ai_needGenerate", "true");
				thing.put("ai_generateType", "create");
				thing.put("ai_promptRequirement", node.get("requirement"));
			}else {
				thing.put("ai_needGenerate", "true");
				// An ai_generateType given in the entry wins; an empty or missing one falls back
				// to "edit".
				if(ai_generateType != null && !ai_generateType.isEmpty()) {
					thing.put("ai_generateType", ai_generateType);
				}else {
					thing.put("ai_generateType", "edit");
				}
				thing.put("ai_editRequirement", node.get("requirement"));
			}
			
		}
		
		// Child XML is appended after the reset step, so the reset never removes it.
		String xml = (String) self.doAction("getChildrenXML", actionContext);
		if(xml != null) {
			ThingUtils.addChildren(editThing, xml);
		}
		
		String codeName = (String) self.doAction("getCodeName", actionContext);
		String codeTemplate = (String) self.doAction("getCodeTemplate", actionContext);
		if(codeName != null && codeTemplate != null) {
			// The template sees the current children under "children" in the context's top frame.
			actionContext.peek().put("children", editThing.getChilds());
			
			String code = UtilTemplate.processString(actionContext, codeTemplate);
			editThing.put(codeName, code);
		}
		
		self.doAction("onUpdated", actionContext);
		// Saving after onUpdated persists any changes that hook makes.
		editThing.save();
		return true;
	}
}
