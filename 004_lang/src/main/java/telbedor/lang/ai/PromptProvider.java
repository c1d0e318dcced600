/*
 * Declares a single method that returns prompt text.
 */
package telbedor.lang.ai;

/**
 * 提供提示词的对象，比如知识库的检索结果。
 */
public interface PromptProvider {
	public String getPrompt();
}
