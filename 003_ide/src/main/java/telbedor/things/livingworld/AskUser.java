package telbedor.things.livingworld;

import java.util.Map;

import org.xmeta.ActionContext;

import telbedor.lang.ai.chat.ToolCallback;
import telbedor.lang.ui.UIComponentFactory;

/**
 * The askUser tool (execute): puts the question to the user through the request's UI (in the world:
 * a request on the world page) and gives the answer as the tool's result when it comes.
 */
public class AskUser {
	@SuppressWarnings("unchecked")
	public static Object execute(ActionContext actionContext) {
		UIComponentFactory uiFactory = (UIComponentFactory) actionContext.getObject("uiFactory");
		if(uiFactory == null) {
			return "没有可以提问的界面。";
		}
		String question = String.valueOf(((Map<String, Object>) actionContext.getObject("parameters")).get("question"));
		ToolCallback callback = (ToolCallback) actionContext.getObject("callback");
		callback.async();
		uiFactory.createUIComponent("div").prompt(question, "", answer -> callback.setResult("主人回答：" + answer));
		return null;
	}
}
