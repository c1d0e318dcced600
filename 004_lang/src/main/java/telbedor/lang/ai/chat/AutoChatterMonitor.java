package telbedor.lang.ai.chat;

import telbedor.lang.handler.Handler;

/**
 * 自动聊天监视器，被用于监视自动聊天的流程，控制自动聊天的状态，并进行相关内容的处理。
 *
 * 该类的实现类如果要进行内容处理后返回给下一个环节，应从onHandlerResponse和onChatServiceResult中返回。
 */
public interface AutoChatterMonitor {
	/**
	 * 当ChatService返回值后将调用此方法。
	 * @param autoChatter
	 * @param result
	 * @return 发送给Handler的消息，返回null表示由当前Chatter结束本次聊天。
	 */
	public String onChatServiceResult(AutoChatter autoChatter, ChatMessage result);
	
	/**
	 * 当Handler返回值后将调用此方法。
	 * @param autoChatter
	 * @param response
	 * @return 发送给ChatService的消息，返回null表示由当前Chatter结束本次聊天。
	 */
	public String onHandlerResponse(AutoChatter autoChatter, Handler<String, String> handler, String request, String response);
	/**
	 * 当Chatter开始时调用此方法。
	 */
	public void onAutoChatStarted();
	/**
	 * 当Chatter结束时调用此方法。
	 */
	public void onAutoChatStopped();
}
