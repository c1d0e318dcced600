/*
 * Does no work of its own and hands control straight to the executor's next task.
 */
package telbedor.lang.ai.agent.chattasks;

import org.xmeta.ActionContext;

import telbedor.lang.ai.agent.ChatTaskExecutor;

public class NoopChatTask {

	public static void execute(ActionContext actionContext) {
		ChatTaskExecutor executor = (ChatTaskExecutor) actionContext.getObject("executor");
		executor.executeNext();
	}
}
