/*
 * Receives a Handler's output: a whole response, or streamed pieces followed by an end call that
 * carries the full result, or an exception.
 */
package telbedor.lang.handler;

/**
 * Handler的事件监听器。
 */
public interface HandlerListener<Q, R> {
	/**
	 * Handler返回了完整的响应。
	 */
	public void onHandlerResponse(Handler<Q, R> handler, Q request, R response);
	
	/**
	 * 流式返回的一段响应。
	 */
	public void onHandlerResponseStream(Handler<Q, R> handler, Q request, R response);
	
	/**
	 * 流式返回结束，result是完整的结果。
	 */
	public void onHandlerResponseStreamEnd(Handler<Q, R> handler, Q request, R result);
	
	public void onHandlerException(Handler<Q, R> handler, Q request, Throwable throwable);
}
