package telbedor.lang.handler;

/**
 * 处理器，接收请求，处理结果通过HandlerListener返回。
 *
 * @param <Q> 请求的类型
 * @param <R> 响应的类型
 */
public interface Handler<Q, R> {
	public void handle(Q request);
	
	public void addListener(HandlerListener<Q, R> listener);
	
	public void removeListener(HandlerListener<Q, R> listener);
}
