/*
 * Builds a chat service through the self thing's create action and, when one is returned, installs
 * it on the chatter held in the action context.
 */
package telbedor.lang.ai.chat;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class ChatActions {
	public static void chatServiceInit(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		ChatService chatService = (ChatService) self.doAction("create", actionContext);
		if(chatService != null){
			Chatter chatter = (Chatter) actionContext.getObject("chatter");
			chatter.setChatService(chatService);
		}
	}
}
