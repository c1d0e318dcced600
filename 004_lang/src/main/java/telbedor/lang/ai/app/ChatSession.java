package telbedor.lang.ai.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import com.fasterxml.jackson.core.type.TypeReference;

import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.util.JacksonFormator;

/**
 * Actions of the ChatSession thing. The conversation is kept as JSON in the attribute
 * requestJson; a session that has none starts from its Prompt children.
 */
public class ChatSession {
	
	/**
	 * The saved messages, or the Prompt children (role, content) when nothing is saved yet. The
	 * list is new on each call and may be changed by the caller.
	 */
	public static List<ChatMessage> getMessages(ActionContext actionContext) throws Exception {
		Thing self = (Thing) actionContext.getObject("self");
		List<ChatMessage> messages = new ArrayList<>();
		String requestJson = self.getStringBlankAsNull("requestJson");
		if(requestJson != null) {
			List<Map<String, Object>> list = JacksonFormator.parse(requestJson, new TypeReference<List<Map<String, Object>>>() {});
			for(Map<String, Object> map : list) {
				messages.add(ChatMessage.fromMap(map));
			}
		}else {
			for(Thing prompt : self.getChilds("Prompt")) {
				String content = prompt.getStringBlankAsNull("content");
				if(content != null) {
					messages.add(new ChatMessage(prompt.getString("role", ChatMessage.ROLE_SYSTEM), content));
				}
			}
		}
		return messages;
	}
	
	public static void saveChatRequest(ActionContext actionContext) throws Exception {
		Thing self = (Thing) actionContext.getObject("self");
		ChatRequest chatRequest = (ChatRequest) actionContext.getObject("chatRequest");
		self.set("requestJson", chatRequest.getSessionMessagesJson());
	}
	
	/**
	 * Tool names from the attribute excludeTools, one a line or comma-separated; null if none.
	 */
	public static List<String> getExcludeTools(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String excludeTools = self.getStringBlankAsNull("excludeTools");
		if(excludeTools == null) {
			return null;
		}
		List<String> list = new ArrayList<>();
		for(String name : excludeTools.split("[,\n]")) {
			if(!name.trim().isEmpty()) {
				list.add(name.trim());
			}
		}
		return list;
	}
	
	/**
	 * The things of the paths in the attribute apps (one a line); paths of missing things are
	 * skipped.
	 */
	public static List<Thing> getApps(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		List<Thing> apps = new ArrayList<>();
		String paths = self.getStringBlankAsNull("apps");
		if(paths != null) {
			for(String path : paths.split("[\n]")) {
				Thing app = path.trim().isEmpty() ? null : World.getInstance().getThing(path.trim());
				if(app != null) {
					apps.add(app);
				}
			}
		}
		return apps;
	}
}
