/*
 * Runs one daemon scheduler thread that sweeps the managed ChatAgents every two seconds. The next
 * sweep starts two seconds after the previous one ends. Each idle agent's queued reports become a
 * single request to it. The singleton is created lazily, and creating it starts the schedule.
 */
package telbedor.lang.ai.app;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.xmeta.Thing;

import telbedor.lang.executor.Executor;

/**
 * 管理的Agent的计划任务：每隔一段时间把汇报给空闲的管理Agent的信息作为一次请求发给它。
 */
public class ChatAgentTaskManager {
	private static final String TAG = ChatAgentTaskManager.class.getName();
	/**
	 * Delay in milliseconds between the end of one pass and the start of the next.
	 */
	private static final long INTERVAL = 2000;
	private static ChatAgentTaskManager instance;
	
	ScheduledExecutorService scheduler;
	
	private ChatAgentTaskManager() {
		scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "ChatAgentTaskManager");
			// A daemon thread, so the scheduler does not keep the JVM alive.
			thread.setDaemon(true);
			return thread;
		});
		scheduler.scheduleWithFixedDelay(this::deliverReports, INTERVAL, INTERVAL, TimeUnit.MILLISECONDS);
	}
	
	public static synchronized ChatAgentTaskManager getInstance() {
		if(instance == null) {
			instance = new ChatAgentTaskManager();
		}
		return instance;
	}
	
	void deliverReports() {
		// The loop runs over a copy, so agents added or removed during the pass do not disturb it.
		for(Thing agentThing : new ArrayList<>(ChatAgent.getManagedAgents())) {
			try {
				ChatAgent agent = ChatAgent.getChatAgent(agentThing);
				// Agents without a chat service, or still chatting, keep their reports for a later
				// pass.
				if(agent == null || agent.getChatService() == null || agent.isChatting()) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for(ChatAgentReport report : agent.reports) {
					sb.append("来自").append(report.label).append("(").append(report.path).append(")的汇报：\n")
						.append(report.content).append("\n\n");
				}
				// Reports are cleared before the request is made, so each report is sent at most
				// once.
				agent.reports.clear();
				if(sb.length() > 0) {
					agent.request(sb.toString().trim());
				}
			}catch(Exception e) {
				Executor.warn(TAG, "deliver reports to " + agentThing.getMetadata().getPath() + " exception", e);
			}
		}
	}
}
