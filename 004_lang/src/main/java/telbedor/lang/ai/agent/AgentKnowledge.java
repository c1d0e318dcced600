/*
 * Builds a tree of knowledge entries for one agent and renders it both as chat prompt messages and
 * as a Thing tree for display. refresh clears everything and adds built-in entries under the
 * top-level folder ".agent". It then lets the edit thing's ai_initAgentKnowledge action and the
 * assistant's initAgentKnowledge action add more entries through this object, and last mirrors the
 * items into child Things of root. toChatMessageList and toMapList walk the same tree depth-first
 * and filter entries by slash-joined path.
 */
package telbedor.lang.ai.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.prompts.KnowledgeBaseUtils;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.executor.Executor;
import telbedor.lang.util.JacksonFormator;
import telbedor.lang.util.TelbeDorUtils;

public class AgentKnowledge {
	private static final String TAG = AgentKnowledge.class.getName();
	Agent agent;
	Thing root;
	/**
	 * Only top-level items; deeper items live in their parent's children list.
	 */
	List<Item> items = new ArrayList<>();
	
	public AgentKnowledge(Agent agent) {
		this.agent = agent;
		root = new Thing("telbedor.lang.ai.agent.AgentKnowledge");
		// The edit thing's path gets "AgentKnowledge" appended directly, with no separator.
		root.getMetadata().setPath(agent.getEditThing().getMetadata().getPath() + "AgentKnowledge");
		
		// A failing refresh is only logged, so construction still succeeds, keeping the items
		// added before the failure but an empty Thing mirror.
		try {
			this.refresh();
		} catch (Exception e) {
			Executor.warn(TAG, "refresh agent knowledge exception", e);
		}
	}
	
	public Agent getAgent() {
		return agent;
	}

	public Thing getThing() {
		return root;
	}
	
	/**
	 * The Item constructor links a child into its parent, so only a top-level item (null or empty
	 * parentPath) must be appended here; its path segment is the thing's metadata name.
	 */
	public Item addItem(String parentPath, Thing thing) {
		Item parent = getOrCreateItem(parentPath);
		Item item = new Item(this, parent, thing);
		if(parent == null) {
			items.add(item);
		}
		return item;
	}
	
	/**
	 * The fourth argument is the description, which both renderers always emit; content is emitted
	 * only when hasContent is true.
	 */
	public Item addItem(String parentPath, String name, String label, String description, String content, String icon) {
		Item parent = getOrCreateItem(parentPath);
		Item item = new Item(this, parent, name, label, description, content, icon);
		if(parent == null) {
			items.add(item);
		}
		return item;
	}
	
	/**
	 * Splits on newlines, not slashes: ".agent", newline, "files" finds or creates ".agent", then
	 * "files" under it, whose path becomes ".agent/files". At each level the first item with a
	 * matching name is reused; otherwise a folder item is made with its label equal to its name.
	 * Null or empty input returns null, meaning top level.
	 */
	Item getOrCreateItem(String path) {
		if(path == null || path.isEmpty()) {
			return null;
		}
		String[] paths = path.split("[\n]");
		Item parentItem = null;
		for(int index=0; index<paths.length; index++) {
			List<Item> itemList = parentItem == null ? items : parentItem.getChildren();
			Item item = null;
			for(Item existingItem : itemList) {
				if(existingItem.getName().equals(paths[index])) {
					item = existingItem;
					break;
				}
			}
			
			if(item == null) {
				item = new Item(this, parentItem, paths[index], paths[index], null, null, "icons/folder.png");
				if(parentItem == null) {
					items.add(item);
				}
			}
			parentItem = item;
		}
		return parentItem;
	}
	
	public void refresh() throws Exception{
		// Both the mirror and the list are cleared first, so a repeated refresh rebuilds the
		// entries instead of duplicating them.
		root.getChilds().clear();
		items.clear();
		
		List<Object> rootKnowledge = KnowledgeBaseUtils.getKnowledgeBase(agent.getEditThing(), agent.getActionContext());
		if(!rootKnowledge.isEmpty()) {
			String content = "以下是生成需要的总知识库，需要按照知识库生成。\n" + JacksonFormator.formatObject(rootKnowledge);
			addItem(".agent", "root_knowledgebase", "总知识库", content, null, null);
		}
		
		Item item = null;
		Thing editThing = agent.getEditThing();
		String requirement = editThing.getStringBlankAsNull("requirement");
		// Added even when the requirement is blank, leaving a null description; the reply text set
		// here is appended to the standard acknowledgement in toChatMessage.
		item = addItem(".agent", "total_requirement", "总需求", requirement, null, null);
		item.setAssistantContent("以上是总需求，所有的内容是围绕总需求展开的。");		
		String design = editThing.getStringBlankAsNull("ai_design");
		if(design != null) {
			item = addItem(".agent", "design", "设计", design, null, null);
			item.setAssistantContent("以上是设计，所有的内容是围绕总需求展开的。");
		}
		// Runs after the built-in entries exist, and before mirroring, so items the action adds
		// also reach the Thing tree.
		editThing.doAction("ai_initAgentKnowledge", agent.getActionContext(), new Object[] {"agentKnowledge", this});
		
		if(agent.getAgentAssistant() != null) {
			agent.getAgentAssistant().doAction("initAgentKnowledge", agent.getActionContext(), new Object[] {"agentKnowledge", this});
		}
		
		// Items added after refresh returns stay out of the Thing tree until the next refresh.
		for(Item topItem : items) {
			topItem.toThing(root);
		}
	}
	
	/**
	 * Emits a user message and an assistant reply for each included item in depth-first pre-order.
	 * Null or empty includePaths includes all; matching is by exact path and does not prune
	 * children, so with [".agent/design"] the ".agent" folder is skipped but design still yields
	 * its pair.
	 */
	public List<ChatMessage> toChatMessageList(boolean hasContent, List<String> includePaths, ActionContext actionContext) throws Exception{
		List<ChatMessage> chatMessages = new ArrayList<>();
		for(Item item : items) {
			toChatMessage(chatMessages, item, hasContent, includePaths, actionContext);
		}
		return chatMessages;
	}
	
	private void toChatMessage(List<ChatMessage> chatMessages, Item item, boolean hasContent, List<String> includePaths, ActionContext actionContext) throws Exception{
		boolean have = includePaths == null || includePaths.isEmpty() || includePaths.contains(item.getPath());
		if(have) {
			Map<String, Object> map = new HashMap<>();
			map.put("name", item.getName());
			map.put("path", item.getPath());
			map.put("description", item.getDescription());
			if(hasContent) {
				map.put("content", item.getContent());
			}
			ChatMessage userMessage = ChatMessage.newUserMessage(JacksonFormator.formatObject(map));
			
			String assistantContent = item.getAssistantContent();
			if(assistantContent == null) {
				// The reply always names the item's path; the item's own assistantContent, when
				// set, is appended after it.
				assistantContent = "好的，以上是路径" + item.getPath() + "的描述和内容。";
			}else {
				assistantContent = "好的，以上是路径" + item.getPath() + "的描述和内容。" + assistantContent;
			}
			ChatMessage assistantMessage = ChatMessage.newAssistantMessage(assistantContent);
			
			chatMessages.add(userMessage);
			chatMessages.add(assistantMessage);
		}
		
		for(Item childItem : item.getChildren()) {
			toChatMessage(chatMessages, childItem, hasContent, includePaths, actionContext);
		}
	}

	public String toJson(boolean hasContent, List<String> includePaths, ActionContext actionContext) throws Exception{
		List<Map<String, Object>> mapList = toMapList(hasContent, includePaths, actionContext);
		return JacksonFormator.formatObject(mapList, true);
	}
	
	public List<Map<String, Object>> toMapList(boolean hasContent, List<String> includePaths, ActionContext actionContext) {
		List<Map<String, Object>> mapList = new ArrayList<>();
		for(Item item : items) {
			toMap(item, mapList, hasContent, includePaths, actionContext);
		}
		return mapList;
	}
	
	private void toMap(Item item, List<Map<String, Object>> mapList, boolean hasContent, List<String> includePaths, ActionContext actionContext) {
		boolean have = includePaths == null || includePaths.isEmpty() || includePaths.contains(item.getPath());
		if(have) {
			Map<String, Object> map = new HashMap<>();
			map.put("name", item.getName());
			map.put("path", item.getPath());
			map.put("description", item.getDescription());
			if(hasContent) {
				map.put("content", item.getContent());
			}
			
			mapList.add(map);
		}
		
		for(Item childItem : item.getChildren()) {
			toMap(childItem, mapList, hasContent, includePaths, actionContext);
		}
	}
	
	/**
	 * When backed by a Thing, the name, label and icon come from it. The description and content
	 * are then computed on each call by running its ai_getPromptRequirement and ai_getContent
	 * actions. Otherwise the item returns its plain fields. The path is fixed at construction, so
	 * setName or setThing later leaves it unchanged.
	 */
	public static class Item{
		AgentKnowledge agentKnowledge;
		Thing thing;
		String name;
		String label;
		String description;
		String content;
		String icon;
		String assistantContent;
		Item parent;
		List<Item> children = new ArrayList<>();
		String path;
		public Item(AgentKnowledge agentKnowledge, Item parent, Thing thing) {
			this.agentKnowledge = agentKnowledge;
			this.thing = thing;
			this.parent = parent;
			if(parent != null) {
				path = parent.getPath() + "/" + thing.getMetadata().getName();
				parent.children.add(this);
			}else {
				path = thing.getMetadata().getName();
			}
		}
		
		public Item(AgentKnowledge agentKnowledge, Item parent, String name, String label, String description, String content, String icon) {
			this.agentKnowledge = agentKnowledge;
			this.name = name;
			this.description = description;
			this.content = content;
			this.icon = icon;
			this.label = label;
			if(parent != null) {
				path = parent.getPath() + "/" + name;
				parent.children.add(this);
			}else {
				path = name;
			}
		}
		
		public String getPath() {
			return path;
		}
		
		public String getName() {
			if(thing != null) {
				return thing.getMetadata().getName();
			}else {
				return name;
			}
		}
		
		public String getLabel() {
			if(thing != null) {
				return thing.getMetadata().getLabel();
			}else {
				return label;
			}
		}
		
		public String getDescription() {
			if(thing != null) {
				return (String) thing.doAction("ai_getPromptRequirement", agentKnowledge.getAgent().getActionContext());
			}else {
				return description;
			}
		}
		
		public String getContent() {
			if(thing != null) {
				return (String) thing.doAction("ai_getContent", agentKnowledge.getAgent().getActionContext());
			}else {
				return content;
			}
		}
		
		public String getIcon() {
			if(thing != null) {
				return TelbeDorUtils.getThingIcon(thing);
			}else {
				return icon;
			}
		}

		public void setThing(Thing thing) {
			this.thing = thing;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public List<Item> getChildren() {
			return children;
		}

		public String getAssistantContent() {
			return assistantContent;
		}

		public void setAssistantContent(String assistantContent) {
			this.assistantContent = assistantContent;
		}
		
		void toThing(Thing parent) {
			// Each mirror node stores this Item under "item", so code given a node can reach the
			// live item.
			Thing thing = new Thing("telbedor.lang.ai.agent.AgentKnowledge/@Item");
			thing.set("name", getName());
			thing.set("label", getLabel());
			thing.set("item", this);
			thing.set("icon", getIcon());
			thing.set("path", getPath());
			parent.addChild(thing);
			
			for(Item childItem : children) {
				childItem.toThing(thing);
			}
		}
	}
}
