/*
 * Declares the generate type that triggers a feed and the feed call itself.
 */
package telbedor.lang.ai.agent;

/**
 * 向目标Agent投喂的Feeder，源Agent生成了某一类型的内容后，由feedTargetAgent交给它。
 */
public interface TargetAgentFeeder {
	/**
	 * 触发投喂的源生成类型
	 */
	public String getSourceGenerateType();
	
	public void feed(String assistantName);
}
