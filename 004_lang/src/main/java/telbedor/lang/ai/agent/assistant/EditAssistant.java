/*
 * Lets the model restructure a tree of things. createChatRequest describes the current tree as
 * XML, together with the prompts and the marker rules. The reply is parsed into a temporary thing
 * and merged back into the edited thing, which is then saved before the agent runs again. The
 * markers in the reply decide the changes: ai_operate "delete" removes a same-named child, "new"
 * inserts a node and "edit" flags a node for regeneration. If the reply does not parse, the raw
 * text and the error go to the agent for correction instead.
 */
package telbedor.lang.ai.agent.assistant;

import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.xmeta.Action;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.util.ThingUtils;
import telbedor.lang.util.code.CodeUtils;

public class EditAssistant extends AbstractChatAssistant {

	public EditAssistant(Agent agent, Thing thing, ActionContext actionContext) {
		super(agent, thing, actionContext);
	}

	@Override
	public void doUpdate(ChatRequest request, ChatResponse response) {
		doUpdate(response.getContent());
	}

	@Override
	public void doUpdate(String content) {
		Thing temp = new Thing();
		// The temporary thing gets the same descriptors, so the reply is parsed against the same
		// structure as the edited thing.
		temp.set("descriptors", thing.getString("descriptors"));
		try {
			temp.parseXML(CodeUtils.trimMarkdown(content));
		}catch(Exception e) {
			// A parse failure hands the raw content and the error message to the agent and
			// returns, so nothing is merged or saved.
			agent.correctXML(this, content, e.getMessage());
			return;
		}
		merge(thing, temp);
		
		// Save before execute so the agent's next run sees the merged tree.
		thing.save();
		agent.execute();
	}

	@Override
	public String getChatContextName() {
		return "";
	}
	
	/**
	 * Merges the parsed reply into thing recursively. Children are matched by metadata name, and
	 * children with the same name are merged level by level. Reply nodes with no matching name are
	 * added only when they carry the "new" marker; unmarked unmatched nodes are ignored.
	 */
	void merge(Thing thing, Thing temp) {
		//处理thing节点
		String operate = temp.getStringBlankAsNull("ai_operate");
		// Only an "edit" marker flags this node for regeneration. The generate type, edit
		// requirement (asked for in createChatRequest) and scene are copied from the reply.
		if("edit".equals(operate)) {
			thing.put("ai_needGenerate", "true");
			thing.put("ai_generateType", temp.getString("ai_generateType"));
			thing.put("ai_editRequirement", temp.getString("ai_editRequirement"));
			thing.put("ai_scene", temp.getString("ai_scene"));
		}
		
		//处理现有节点
		for (int i=0; i<thing.getChilds().size(); i++) {
			Thing child = thing.getChildAt(i);
			
			for (int m=0; m<temp.getChilds().size(); m++) {
				Thing tempChild = temp.getChildAt(m);
				String childOperate = tempChild.getStringBlankAsNull("ai_operate");
				
				if (child.getMetadata().getName().equals(tempChild.getMetadata().getName())) {
					//名称相同，是一个节点
					if ("delete".equals(childOperate)) {
						//删除节点
						temp.removeChild(tempChild);
						thing.removeChild(child);
						i--;
						break;
					}else {
						merge(child, tempChild);
					}
				}
			}
		}
		//处理新节点
		int []indexArray = new int[temp.getChilds().size()];
		for (int i=0; i<temp.getChilds().size(); i++) {
			indexArray[i] = -1;
			Thing tempChild = temp.getChilds().get(i);
			for (int k=0; k<thing.getChilds().size(); k++) {
				if (tempChild.getMetadata().getName().equals( thing.getChilds().get(k).getMetadata().getName() )) {
					indexArray[i] = k;
					break;
				}
			}
		}
		
		// Each new node goes right after the nearest matched temp child before it, or to 0 when
		// none is matched. For example, temp [A, N] with thing [A] gives indexArray [0, -1], so N
		// is inserted at 1.
		for (int i=temp.getChilds().size() - 1; i >=0; i--) {
			Thing tempChild = temp.getChilds().get(i);
			String childOperate = tempChild.getStringBlankAsNull("ai_operate");
			if ("new".equals(childOperate)) {
				int index = -1;
				for (int m=i; m>=0; m--) {
					if (indexArray[m] >= 0) {
						index = indexArray[m];
						break;
					}
				}
				if (index == -1) {
					thing.addChild(tempChild, 0);
				}else {
					thing.addChild(tempChild, index + 1);
				}
			}
		}
	}

	/**
	 * Builds a request with an optional system message and one user message. The system text is
	 * the agent role followed by the thing's system prompt. The user text holds the root's overall
	 * requirement, the XML outline of thing, the format rules, the given requirement and the
	 * marker instructions that merge relies on.
	 */
	public ChatRequest createChatRequest(String requirement) {
		ChatRequest request = new ChatRequest();
		StringBuilder userBuilder = new StringBuilder();
		StringBuilder systemBuilder = new StringBuilder();
		
		if (agent.getRole() != null) {
			systemBuilder.append(agent.getRole()).append("\n");
		}
		
		String system = (String) thing.doAction("ai_getPromptSystem", actionContext);
		String format = (String) thing.doAction("ai_getPromptFormat", actionContext);
		
		// For things defined by MetaDescriptor3, an empty or missing system or format prompt falls
		// back to the shared MetaDescriptor3 actions.
		if (ThingUtils.isDefinedByMetaDescriptor3(thing)) {
			if (system == null || system.isEmpty()) {
				Action action = World.getInstance().getAction("telbedor.lang.MetaDescriptor3Actions/@actions/@ai_getPromptSystem");
				system = (String) action.run(actionContext);
			}
			
			if (format == null || format.isEmpty()) {
				Action action = World.getInstance().getAction("telbedor.lang.MetaDescriptor3Actions/@actions/@ai_getPromptFormat");
				format = (String) action.run(actionContext);
			}
		}
		
		if (system != null) systemBuilder.append(system);
		// The system message is added only when there is some text, so a request with no role and
		// no system prompt has just the user message.
		if (systemBuilder.length() > 0) {
			request.addMessage(ChatMessage.newSystemMessage(systemBuilder.toString()));
		}
		
		// The overall requirement comes from the root thing, so editing a nested node still gives
		// the model the whole model's goal.
		String totalRequirement = (String) thing.getRoot().doAction("ai_getPromptRequirement", actionContext);
		if(totalRequirement != null) userBuilder.append("总需求：\n").append(totalRequirement);
		userBuilder.append("\n当前模型的XML文档结构：\n```xml\n");
		initRequirementTree(userBuilder, thing, "");
		userBuilder.append("\n```\n");
		if (format != null) userBuilder.append("\n# 输出格式要求\n").append(format);
		if (requirement != null) userBuilder.append("\n# 修改需求:\n").append(requirement);
		
		// These lines define the ai_operate markers and the ai_needGenerate, ai_generateType and
		// ai_editRequirement attributes that merge reads from the reply.
		userBuilder.append("\n!!!需要基于上面的XML文档结构修改!!!\n")
		.append("新的XML节点，需要添加属性ai_operate=\"new\"，ai_needGenerate=\"true\", 并添加ai_promptRequirement设置编写需求\n")
		.append("需要删除的XML节点，需要添加属性ai_operate=\"delete\"\n")
		.append("需要编辑的XML节点，需要添加属性ai_operate=\"edit\"，ai_needGenerate=\"true\", ai_generateType=\"edit\"，并添加ai_editRequirement设置编辑需求");
		
		request.addMessage(ChatMessage.newUserMessage(userBuilder.toString()));
		// The source lets the reply be routed back to this assistant's doUpdate.
		request.setSource(this);
		return request;
	}
	
	/**
	 * Writes thing and its descendants as indented XML, adding four spaces per level. Each element
	 * carries name, label and the reserved attributes returned by ai_getReservedAttributes that
	 * have a value, escaped for XML 1.1.
	 */
	protected void initRequirementTree(StringBuilder sb, Thing thing, String indent) {
		List<String> attributes = (List<String>) thing.doAction("ai_getReservedAttributes", actionContext);
		sb.append(indent).append("<").append(thing.getThingName()).append(" name=\"");
		sb.append(thing.getMetadata().getName());
		sb.append("\" label=\"").append(thing.getMetadata().getLabel());
		
		if (attributes != null) {
			for (String name : attributes) {
				if (thing.valueExists(name)) {
					String value = thing.getStringBlankAsNull(name);
					value = StringEscapeUtils.escapeXml11(value);
					
					sb.append("\" ").append(name).append("=\"").append(value);
				}
			}
		}
		
		sb.append("\">\n");
		
		// The writing requirement is put in a CDATA child element so that its text does not have
		// to be escaped.
		if (thing.getStringBlankAsNull("ai_promptRequirement") != null) {
			sb.append(indent).append("    <ai_promptRequirement><![CDATA[");
			sb.append(thing.getStringBlankAsNull("ai_promptRequirement"));
			sb.append("]]></ai_promptRequirement>\n");
		}
		
		for (Thing child : thing.getChilds()) {
			initRequirementTree(sb, child, indent + "    ");
		}
		
		sb.append(indent).append("</").append(thing.getThingName()).append(">\n");
	}

}
