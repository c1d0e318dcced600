package telbedor.lang.stage.actors;

import org.xmeta.Thing;

import telbedor.lang.executor.Executor;
import telbedor.lang.stage.AbstractThingActor;
import telbedor.lang.stage.Scene;
import telbedor.lang.task.TaskManager;

/**
 * An actor that runs a task: start(params) runs execute() on a pool thread, so the frame thread is
 * never blocked. status: 0 idle, 1 running, 2 done, 3 failed. With selfControlStatus the subclass
 * sets status and result itself.
 */
public abstract class AbstractThingTaskActor<P, R> extends AbstractThingActor {
	private static final String TAG = AbstractThingTaskActor.class.getName();
	
	protected volatile int status = 0;
	protected volatile R result;
	protected boolean selfControlStatus = false;
	private volatile P params;
	
	public AbstractThingTaskActor(Scene scene, Thing thing) {
		super(thing, scene);
	}
	
	public void start(P params) {
		this.params = params;
		status = 1;
		if(!selfControlStatus) {
			result = null;
		}
		TaskManager.getExecutorService().submit(() -> {
			try {
				R r = execute();
				if(!selfControlStatus) {
					result = r;
					status = 2;
				}
			} catch(Throwable e) {
				Executor.warn(TAG, "Execute task exception, actor=" + getName(), e);
				if(!selfControlStatus) {
					status = 3;
				}
			}
		});
	}
	
	protected abstract R execute() throws Throwable;
	
	public P getParams() {
		return params;
	}
	
	@Override
	public R getResult() {
		return result;
	}
}
