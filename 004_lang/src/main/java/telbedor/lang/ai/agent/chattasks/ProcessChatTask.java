/*
 * Runs shell commands taken from a model reply and feeds their output back into the chat. update
 * unfences the reply, prefixes the first line with the task directory when cmdInDirectory is set,
 * and passes the lines, directory and timeout to the exec action. exec runs them on a daemon
 * thread, streaming chunks to onOut and the full output to onExited, or an exception to
 * onException. Both end callbacks append the text as a system message, store it in the executor
 * data under the name from getAttributeName, and advance the executor.
 */
package telbedor.lang.ai.agent.chattasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmeta.Action;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;
import org.xmeta.util.ExceptionUtil;

import telbedor.lang.ai.agent.Agent;
import telbedor.lang.ai.agent.ChatTask;
import telbedor.lang.ai.agent.ChatTaskExecutor;
import telbedor.lang.util.code.CodeUtils;
import telbedor.lang.util.systsem.IProcessBuilder;
import telbedor.lang.util.systsem.JavaProcessBuilderFactory;
import telbedor.lang.util.systsem.TerminalOutputCleaner;

public class ProcessChatTask {

	public static boolean update(ActionContext actionContext) {
		String content = (String) actionContext.getObject("content");
		ChatTask task = (ChatTask) actionContext.getObject("task");
		Action exec = (Action) actionContext.getObject("exec");
		
		// Models fence their commands; the fence is cut as SelectThingChatTask does.
		String[] cmds = CodeUtils.trimMarkdown(content).split("[\n]");
		Long timeout = (Long) task.getThing().doAction("getTimeout", actionContext);
		
		File dir = (File) task.getThing().doAction("getDirectory", actionContext);
 
		if(task.getThing().getBoolean("cmdInDirectory")) {
			// Only the first line is treated as a program path; for example, dir /work and
			// "build.sh" give /work/build.sh.
			cmds[0] = new File(dir, cmds[0]).getPath();
		}
		// The lines are rejoined with "\n" because exec takes one string; the split only served to
		// rewrite the first line.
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
		
		// The command finishes later, and executeNext is called from onExited or onException
		// rather than here.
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
		// Only the first length bytes are valid, because the reader reuses one buffer; they are
		// decoded with the platform default charset.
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
	
	/**
	 * The exec action of update: runs the command lines cmds with the system shell in dir on a new
	 * thread, which hands the variables task, executor, agent and editThing on to the callbacks.
	 * The output goes to onOut as it comes and to onExited at the end; a process still running
	 * after timeout ms is killed. A failure goes to onException.
	 */
	public static void exec(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		File dir = (File) actionContext.getObject("dir");
		Long timeout = (Long) actionContext.getObject("timeout");
		String cmds = (String) actionContext.getObject("cmds");
		// The callbacks run on the new thread, which does not see this thread's variables.
		Map<String, Object> variables = new HashMap<String, Object>();
		for(String name : new String[] {"task", "executor", "agent", "editThing"}) {
			variables.put(name, actionContext.getObject(name));
		}
		
		Thread thread = new Thread(() -> {
			String text;
			try {
				// cmd gets the lines chained with " && ", so a failing line stops the ones after
				// it; sh -c receives the newline-separated script as is.
				boolean windows = System.getProperty("os.name").toLowerCase().contains("win");
				IProcessBuilder builder = new JavaProcessBuilderFactory().create();
				if(windows) {
					builder.command("cmd", "/c", cmds.replace("\n", " && "));
				}else {
					builder.command("sh", "-c", cmds);
				}
				// Merging stderr into stdout lets one reader collect both in the order they were
				// written.
				Process process = builder.directory(dir).redirectErrorStream(true).start();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// A separate reader drains the pipe while this thread waits, so a process with a
				// full output pipe cannot block and run into the timeout.
				Thread reader = new Thread(() -> {
					try (InputStream in = process.getInputStream()) {
						byte[] bytes = new byte[4096];
						int length;
						while((length = in.read(bytes)) != -1) {
							out.write(bytes, 0, length);
							Map<String, Object> params = new HashMap<String, Object>(variables);
							params.put("bytes", bytes);
							params.put("length", length);
							self.doAction("onOut", actionContext, params);
						}
					}catch(Exception e) {
						// the stream closes when the process is killed
					}
				});
				reader.start();
				// timeout is in milliseconds, and a null timeout fails on unboxing, which leads to
				// onException.
				if(!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
					process.destroyForcibly();
				}
				// Joining ensures out holds all output before it is read; after a kill, the read
				// fails and the reader ends.
				reader.join();
				text = out.toString();
			}catch(Exception e) {
				// A failure reports the same variables plus e, and onExited is then not called.
				variables.put("e", e);
				self.doAction("onException", actionContext, variables);
				return;
			}
			variables.put("out", text);
			self.doAction("onExited", actionContext, variables);
		}, "ProcessChatTask");
		// A daemon thread does not keep the JVM alive while a command is still running.
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * The attribute directory, or the world home.
	 */
	public static File getDirectory(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String directory = self.getStringBlankAsNull("directory");
		// A blank directory attribute counts as unset.
		return new File(directory != null ? directory : World.getInstance().getPath());
	}
}
