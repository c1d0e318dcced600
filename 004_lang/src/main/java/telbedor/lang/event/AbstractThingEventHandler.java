/*
 * Base for handlers built from things. A subclass implements handleEvent and passes its output on
 * by calling dispatchEvent with an output name. That name selects the target paths, each path is
 * resolved to a handler through getHandler, and the handlers' handleEvent methods are called in
 * order.
 */
package telbedor.lang.event;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.executor.Executor;

/**
 * 由事物定义的事件处理器。
 * 
 * 处理器的输出通过事物上和输出同名的属性连接到下一个处理器，属性值是下一个处理器事物的路径，多个用逗号分隔，
 * 比如ChatHandler的onResult="xxx.ChatResultToString"。下一个处理器是它的create动作创建并按名字保存在
 * actionContext.g()中的对象。
 */
public abstract class AbstractThingEventHandler {
	private static final String TAG = AbstractThingEventHandler.class.getName();
	
	protected Thing thing;
	protected ActionContext actionContext;
	
	public AbstractThingEventHandler(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
		
		// init runs before the subclass constructor body and its field initializers, so a subclass
		// field with an initializer is reset after init sets it.
		init();
	}
	
	/**
	 * 构造时调用，子类在这里读取事物的配置。
	 */
	protected void init() {
	}
	
	public abstract void handleEvent(Event event);
	
	/**
	 * 把事件分发给连接到当前输出上的处理器。
	 * @return 是否有处理器处理了事件
	 */
	public boolean dispatchEvent(Event event) {
		String outputName = event.getOutputName();
		String targets = outputName == null ? null : thing.getString(outputName);
		if(targets == null || targets.trim().isEmpty()) {
			return false;
		}
		
		boolean handled = false;
		// Blank entries are skipped and missing paths are only logged, so "a, ,b" dispatches to a
		// and b. The result is true if at least one target resolved to a handler.
		for(String path : targets.split("[,]")) {
			path = path.trim();
			if(path.isEmpty()) {
				continue;
			}
			Thing target = World.getInstance().getThing(path);
			if(target == null) {
				Executor.warn(TAG, "Event handler not found, path=" + path + ", thing=" + thing.getMetadata().getPath());
				continue;
			}
			
			Object handler = getHandler(target, actionContext);
			if(handler instanceof AbstractThingEventHandler) {
				((AbstractThingEventHandler) handler).handleEvent(event);
				handled = true;
			}
		}
		return handled;
	}
	
	/**
	 * 事物的处理器：已创建的处理器按事物的名字保存在actionContext.g()中，没有时用事物的create动作创建。
	 */
	public static Object getHandler(Thing handlerThing, ActionContext actionContext) {
		Object handler = actionContext.getObject(handlerThing.getMetadata().getName());
		// A stored object is reused only if it is a handler for the same thing path. Otherwise the
		// create action runs again.
		if(!(handler instanceof AbstractThingEventHandler) || !handlerThing.getMetadata().getPath().equals(
				((AbstractThingEventHandler) handler).thing.getMetadata().getPath())) {
			handler = handlerThing.doAction("create", actionContext);
		}
		return handler;
	}
	
	/**
	 * 设置输出的数据后分发事件。
	 */
	public boolean dispatchEvent(Event event, String outputName, Object data) {
		event.addEventData(this, outputName, data);
		return dispatchEvent(event);
	}
	
	public String getName() {
		return thing.getMetadata().getName();
	}
}
