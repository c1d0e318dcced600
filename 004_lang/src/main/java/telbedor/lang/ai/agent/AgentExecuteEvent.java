/*
 * Holds one public mutable flag that is read and written directly.
 */
package telbedor.lang.ai.agent;

public class AgentExecuteEvent {
	/**
	 * 是否继续执行Agent，默认情况下为true，如果在事件对象中设置为false，就阻止执行Agent
	 */
	public boolean doit = true;
}
