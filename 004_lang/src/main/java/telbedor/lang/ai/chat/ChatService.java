/*
 * Declares a chat service that sends a ChatRequest in one of three ways: synchronously,
 * asynchronously or streamed. The results reach the registered ChatListeners. The interface also
 * carries the Tools thing offered to the model and says whether think content must be pulled out
 * of the reply.
 */
package telbedor.lang.ai.chat;

import org.xmeta.Thing;

/**
 * 聊天服务。请求的结果通过ChatListener返回，同步请求同时返回结果。
 */
public interface ChatService {
	/**
	 * 同步请求，返回结果。
	 */
	public ChatResponse request(ChatRequest request);
	
	/**
	 * 异步请求，结果通过ChatListener.onResult返回。
	 */
	public void requestAsync(ChatRequest request);
	
	/**
	 * 流式请求，结果通过ChatListener.onStreamResult和onStreamRequestFinished返回。
	 * @return 用于停止请求的句柄，请求未能发出时返回null
	 */
	public ChatFuture requestStream(ChatRequest request);
	
	public void addChatListener(ChatListener listener);
	
	public void removeChatListener(ChatListener listener);
	
	/**
	 * 设置提供给模型的工具，是一个Tools事物，可以为null。
	 */
	public void setTools(Thing tools);
	
	public Thing getTools();
	
	/**
	 * 工具的JSON格式（OpenAI的tools数组），没有工具时返回null。
	 */
	public String getToolsJson();
	
	/**
	 * 返回函数名对应的工具事物，没有时返回null。
	 */
	public Thing getToolByFunctionName(String name);
	
	/**
	 * 是否需要从content中解析<think>标签中的思考内容。
	 */
	public boolean isNeedParseThinkContent();
}
