package telbedor.lang.executor;

/**
 * The output context of a thread, pushed with Executor.push and popped with Executor.pop while a
 * stage frame runs. It is not java.util.concurrent.ExecutorService.
 */
public interface ExecutorService {
}
