/*
 * Declares a text completion call: a prompt goes in and the continued text comes out.
 */
package telbedor.lang.ai.completion;

/**
 * 文本补全服务：给出一段文字，返回模型接着写出的文字。
 */
public interface CompletionService {
	public String complete(String prompt);
}
