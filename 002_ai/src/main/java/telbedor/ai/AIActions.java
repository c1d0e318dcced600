/*
 * Static actions run with the calling Thing bound as "self": one resolves a chat service from the
 * thing's configured name and type, the other joins a prompt from a system message and the thing's
 * own prompt.
 */
package telbedor.ai;

import java.util.Iterator;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.ChatServiceUtil;

public class AIActions {
	
	public static ChatService getChatService(ActionContext actionContext) {
		Thing self = (Thing)actionContext.getObject("self");
		String name = (String)self.doAction("getChatServiceName", actionContext);
		String type = (String)self.doAction("getChatServiceType", actionContext);
		
		return ChatServiceUtil.getDefaultChatService(name, type, actionContext);
	}
	
	public static String getPrompt(ActionContext actionContext) {
		Thing self = (Thing)actionContext.getObject("self");
		
		StringBuilder sb = new StringBuilder();
		Thing promptThing = (Thing)self.doAction("getPromptThing", actionContext);
		//1. 自身的提示词
		String prompt = (String)self.doAction("getPrompt", actionContext);
		
		//2. 系统的提示词
		if(promptThing != null) {
			// Only the first Message child with role "system" is used; the loop stops there.
			for(Thing msg : promptThing.getChilds("Message")) {
				//只添加第1条系统消息所谓提示词
				if("system".equals(msg.getString("role"))) {
					sb.append(msg.getString("content"));
					break;
				}
			}
		}
		
		// The thing's own prompt is appended after a blank line, so system text "A" and prompt "B"
		// give "A\n\nB".
		if(prompt != null) {
			sb.append("\n\n").append(prompt);
		}
		
		return sb.toString();
	}
}
