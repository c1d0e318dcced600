package telbedor.lang.ai.agent.chattasks;

import java.io.File;

import org.xmeta.Action;
import org.xmeta.ActionContext;
import org.xmeta.util.ExceptionUtil;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.ChatTask;
import telbedor.lang.ai.agent.ChatTaskExecutor;
import telbedor.lang.util.systsem.TerminalOutputCleaner;

public class ProcessChatTask {

	public static boolean update(ActionContext actionContext) {
		String content = (String) actionContext.getObject("content");
		ChatTask task = (ChatTask) actionContext.getObject("task");
		Action exec = (Action) actionContext.getObject("exec");
		
		String[] cmds = content.split("[\n]");
		Long timeout = (Long) task.getThing().doAction("getTimeout", actionContext);
		
		File dir = (File) task.getThing().doAction("getDirectory", actionContext);
 
		if(task.getThing().getBoolean("cmdInDirectory")) {
			cmds[0] = new File(dir, cmds[0]).getPath();
		}
		for(int i=0; i<cmds.length; i++) {
			if(i==0) {
				content = cmds[i];
			}else {
				content += "\n" + cmds[i];
			}
		}
		
		exec.run(actionContext, 
			"dir", dir,
			"timeout", timeout,
			"cmds", content
		);
		
		return false;
	}
	
	public static void onExited(ActionContext actionContext) {
		ChatTask task = (ChatTask) actionContext.getObject("task");
		ChatTaskExecutor executor = (ChatTaskExecutor) actionContext.getObject("executor");
		String rawOut  = (String) actionContext.getObject("out");
		Agent agent = (Agent) actionContext.getObject("agent");
		
		// 清洗输出
		String out = TerminalOutputCleaner.quickClean(rawOut);
		
		agent.appendSystemMessage(out);
		String attributeName = (String) task.getThing().doAction("getAttributeName", actionContext);

		executor.setData(attributeName, out);
		executor.executeNext();
	}
	
	public static void onOut(ActionContext actionContext) {
		byte[] bytes = (byte[]) actionContext.getObject("bytes");
		int length = (Integer) actionContext.getObject("length");
		String content = new String(bytes, 0, length);
		// 可实时清洗，但最终输出需要整体清洗
		content = TerminalOutputCleaner.quickClean(content);
	}
	
	public static void onException(ActionContext actionContext) {
		ChatTask task = (ChatTask) actionContext.getObject("task");
		ChatTaskExecutor executor = (ChatTaskExecutor) actionContext.getObject("executor");
		Agent agent = (Agent) actionContext.getObject("agent");
		Throwable e = (Throwable) actionContext.getObject("e");
		
		String out = ExceptionUtil.toString(e);
		
		agent.appendSystemMessage(out);
		String attributeName = (String) task.getThing().doAction("getAttributeName", actionContext);

		executor.setData(attributeName, out);
		executor.executeNext();
	}
	
}
