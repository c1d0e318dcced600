/*
 * Holds one report: who sent it (name, label, path) and its text.
 */
package telbedor.lang.ai.app;

/**
 * 一个Agent向另一个Agent汇报的信息，由ChatAgentTaskManager转交给被汇报的Agent。
 */
public class ChatAgentReport {
	String name;
	String label;
	String path;
	String content;
	
	public ChatAgentReport(String name, String label, String path, String content) {
		this.name = name;
		this.label = label;
		this.path = path;
		this.content = content;
	}
}
