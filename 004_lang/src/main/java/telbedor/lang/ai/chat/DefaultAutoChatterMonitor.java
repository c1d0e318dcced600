/*
 * Passes each service result and handler response through unchanged. It signals the end by
 * returning null when the content is null or contains the end flag, or, for service results, once
 * the count passes maxCount.
 */
package telbedor.lang.ai.chat;

import telbedor.lang.handler.Handler;

/**
 * 默认的自动聊天监视器：原样传递内容，Handler处理了maxCount次之后，或者内容中出现结束标志时结束自动聊天。
 */
public class DefaultAutoChatterMonitor implements AutoChatterMonitor{
	int maxCount;
	/** 结束标志，为null时不检查 */
	String endFlag;
	/** 本次自动聊天ChatService已返回的次数 */
	int count = 0;
	
	public DefaultAutoChatterMonitor(int maxCount, String endFlag) {
		this.maxCount = maxCount;
		this.endFlag = endFlag;
	}

	@Override
	public String onChatServiceResult(AutoChatter autoChatter, ChatMessage result) {
		// The count is raised before the check, so with maxCount 3 the fourth result returns null.
		// onAutoChatStarted resets the count to 0.
		count++;
		if(count > maxCount || result == null) {
			return null;
		}
		return check(result.getContent());
	}

	@Override
	public String onHandlerResponse(AutoChatter autoChatter, Handler<String, String> handler, String request, String response) {
		return check(response);
	}
	
	private String check(String content) {
		if(content == null || (endFlag != null && !endFlag.isEmpty() && content.contains(endFlag))) {
			return null;
		}
		return content;
	}

	@Override
	public void onAutoChatStarted() {
		count = 0;
	}

	@Override
	public void onAutoChatStopped() {
	}
}
