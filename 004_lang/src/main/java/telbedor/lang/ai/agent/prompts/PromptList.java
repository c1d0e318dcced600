/*
 * Collects the prompt fragments for one conversation and deduplicates them by dataPath. It renders
 * them into at most two chat messages, a system one followed by a user one.
 */
package telbedor.lang.ai.agent.prompts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.util.JacksonFormator;

/**
 * 一次对话要用的提示词片段。
 */
public class PromptList {
	List<Prompt> prompts = new ArrayList<Prompt>();
	
	/**
	 * dataPath相同的片段只保留一个：overwrite的新片段替换旧的，否则保留先加入的。
	 */
	public void addPrompt(Prompt prompt) {
		// Fragments with null content are dropped, so toMessages never has to format a null.
		if(prompt == null || prompt.prompt == null) {
			return;
		}
		// A fragment without a dataPath is always appended, even if an identical one is already
		// present.
		if(prompt.dataPath != null) {
			for(int i=0; i<prompts.size(); i++) {
				if(prompt.dataPath.equals(prompts.get(i).dataPath)) {
					if(prompt.overwrite) {
						prompts.set(i, prompt);
					}
					// Returning here without setting keeps the earlier fragment when overwrite is
					// false.
					return;
				}
			}
		}
		prompts.add(prompt);
	}
	
	/**
	 * 按type再按weight排序后，role为system的片段合成一条系统消息，其余的合成一条用户消息。
	 * 不是字符串的内容格式化成JSON。
	 */
	public List<ChatMessage> toMessages() throws Exception {
		// The sort runs on a copy, so the insertion order in prompts stays intact for later
		// addPrompt calls.
		List<Prompt> list = new ArrayList<Prompt>(prompts);
		// List.sort is stable, so fragments with equal type and weight keep their insertion order.
		// For example, types 60, 0, 20 come out as 0, 20, 60.
		list.sort(Comparator.comparingInt((Prompt p) -> p.type).thenComparingInt(p -> p.weight));
		StringBuilder system = new StringBuilder();
		StringBuilder user = new StringBuilder();
		for(Prompt p : list) {
			String text = p.prompt instanceof String ? (String) p.prompt : JacksonFormator.formatObject(p.prompt, true);
			if(text.trim().isEmpty()) {
				continue;
			}
			// Any role other than system, null included, goes into the user message.
			StringBuilder sb = ChatMessage.ROLE_SYSTEM.equals(p.role) ? system : user;
			if(sb.length() > 0) {
				sb.append("\n\n");
			}
			sb.append(text);
		}
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		if(system.length() > 0) {
			messages.add(ChatMessage.newSystemMessage(system.toString()));
		}
		if(user.length() > 0) {
			messages.add(ChatMessage.newUserMessage(user.toString()));
		}
		return messages;
	}
}
