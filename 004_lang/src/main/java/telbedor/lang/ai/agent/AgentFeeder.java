/*
 * A step driver tied to an agent, with its own key-value data and a remaining feed count.
 */
package telbedor.lang.ai.agent;

//某一个时间要进行的操作，以此一步步驱动代理完成任务
public interface AgentFeeder {
	public void feed(Agent agent);
	public int getRemainingFeedCount();
	public void setAgent(Agent agent);
	public Agent getAgent();
	public Object getData(String key);
	public void putData(String key, Object data);
	public String[] getDataKeys();
}
