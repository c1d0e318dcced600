package telbedor.lang.stage.actors;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.stage.AbstractThingActor;
import telbedor.lang.stage.Scene;

/**
 * 世界里的"开放物件"演员：装的是世界 Thing。每帧 {@link #realDoAction} 调用 Thing 的
 * {@code onTick}，传入 {@code object} / {@code propId} / {@code scene} / {@code delta} /
 * {@code sinceLast} / {@code now}。
 *
 * 物件的具体行为由 Thing 自己的 onTick 决定，引擎不关心；要加特殊行为，改 Thing 脚本即可、不改 Java。
 */
public class WorldObjectActor extends AbstractThingActor {

	/** 物件 id，同时用作演员名；传给 Thing 以便它识别自己 */
	private final String propId;

	/** 上次跑 onTick 的真实时间（毫秒），用于计算距上次调用经过的现实毫秒数 */
	private long lastRealTime = 0L;

	public WorldObjectActor(String propId, Thing objectType, Scene scene) {
		super(objectType, scene);
		this.propId = propId;
		this.name = propId;
	}

	/**
	 * The create action of an object thing: the thing is its own object type, its name the prop id.
	 */
	public static WorldObjectActor create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		return new WorldObjectActor(self.getMetadata().getName(), self, (Scene) actionContext.getObject("scene"));
	}

	public String getPropId() {
		return propId;
	}

	@Override
	public Object realDoAction(float delta) throws Exception {
		long now = System.currentTimeMillis();
		// The first tick reports 0; ticks at 1000 and 1033 give 33.
		long sinceLast = lastRealTime == 0L ? 0L : (now - lastRealTime);
		lastRealTime = now;

		// A fresh context is built each tick, so script variables do not survive between ticks.
		ActionContext ac = new ActionContext();
		ac.g().put("world", World.getInstance());
		try {
			return getThing().doAction("onTick", ac,
					"object", this,
					"propId", propId,
					"scene", getScene(),
					"delta", Float.valueOf(delta),
					"sinceLast", Long.valueOf(sinceLast),
					"now", Long.valueOf(now));
		} catch (Throwable e) {
			// 单个物件 Thing 的脚本异常不向外抛——吞掉并留作 result
			setResult("物件行为异常：" + e.getClass().getSimpleName() + ": " + e.getMessage());
			// A failing script yields null, and its message is kept as the result instead.
			return null;
		}
	}

	@Override
	public String getLabel() {
		try {
			return getThing().getMetadata().getLabel() + "@" + propId;
		} catch (Throwable e) {
			// Falls back to the bare id when the Thing's metadata can't be read.
			return propId;
		}
	}
}
