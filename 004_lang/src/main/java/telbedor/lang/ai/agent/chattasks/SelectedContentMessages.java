/*
 * Builds chat messages that show the content of each selected thing as a pair: the content as a
 * user message, then an assistant reply naming the path, name and label. Pairs that match a
 * consecutive pair in the agent's last messages are moved to the front, in the order they had last
 * time, and unmatched pairs follow in selection order.
 */
package telbedor.lang.ai.agent.chattasks;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.util.JacksonFormator;

public class SelectedContentMessages {

	public static List<ChatMessage> getMessages(ActionContext actionContext) throws JsonProcessingException {
		Thing self = (Thing) actionContext.getObject("self");
		String contentAttribute = (String) self.doAction("getContentAttribute", actionContext);
		
		Agent agent = (Agent) actionContext.getObject("agent");
		List<ChatMessage> lastMessages = agent.getLastChatMessages();
		List<ChatMessage> messages = new ArrayList<>();
		List<ChatMessage> sortMessages = new ArrayList<>();
		List<Thing> things = agent.getSelectThings();
		if(things != null) {
			for(Thing thing : things) {
				// The path joins ancestor names up to, but not including, the root; for example,
				// root > a > b gives "a/b", the form SelectThingChatTask.getThing resolves.
				String id = thing.getMetadata().getName();
				
				Thing parent = thing.getParent();
				while(parent != null && parent.getParent() != null) {
					id = parent.getMetadata().getName() + "/" + id;
					parent = parent.getParent();
				}
				
				String text = "好的，以上是path=" + id + ", name=" + thing.getMetadata().getName()
						+ ", label=" + thing.getMetadata().getLabel() + "的内容。";
				
				Object content = null;
				// The content comes from the named attribute when one is set, otherwise from the
				// thing's ai_getContent action; a non-string value is sent as formatted JSON.
				if(contentAttribute != null && !contentAttribute.isEmpty()) {
					content = thing.get(contentAttribute);
				}else {
					content = thing.doAction("ai_getContent", actionContext);
				}
				
				if(content == null) {
					messages.add(ChatMessage.newUserMessage("内容还没有设置，为空"));
				}else if(content instanceof String) {
					messages.add(ChatMessage.newUserMessage((String) content));
				}else {
					messages.add(ChatMessage.newUserMessage(JacksonFormator.formatObject(content, true)));
				}
				messages.add(ChatMessage.newAssistantMessage(text));
			}
		}
		
		if(lastMessages != null) {
			//与上次消息中相同的消息对按上次的顺序排在前面
			for(int i=0; i<lastMessages.size() -1; i++) {
				ChatMessage lastMessage = lastMessages.get(i);
				ChatMessage lastMessage1 = lastMessages.get(i+1);
				
				int j=0;
				while(j<messages.size() - 1) {
					ChatMessage message = messages.get(j);
					ChatMessage message2 = messages.get(j+1);
					if(lastMessage.getContent().equalsIgnoreCase(message.getContent())
							&& lastMessage1.getContent().equalsIgnoreCase(message2.getContent())) {
						sortMessages.add(message);
						sortMessages.add(message2);
						// Removing j+1 before j keeps j pointing at the right message.
						messages.remove(j+1);
						messages.remove(j);
						break;
					}else {
						j += 2;
					}
				}
			}
		}
		sortMessages.addAll(messages);
		return sortMessages;
	}	
}
