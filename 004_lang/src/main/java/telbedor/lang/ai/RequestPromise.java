package telbedor.lang.ai;

/**
 * 一个已发出的请求的句柄，结果通过监听器返回，句柄用于停止请求。
 *
 * @param <T> 请求结果的类型
 */
public abstract class RequestPromise<T> {
	/**
	 * 停止请求。
	 * @return 是否已停止
	 */
	public abstract boolean stop();
}
