package telbedor.lang.stage;

import java.util.HashMap;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * An actor defined by a thing. doAction runs realDoAction at most once per interval (ms of stage
 * time, 0 = every frame) with the stage time gathered since the last run; an exception goes to the
 * thing's onException action.
 */
public abstract class AbstractThingActor extends AbstractActor {
	protected Thing thing;
	protected long interval = 0;
	protected Map<String, Object> dataMap = new HashMap<String, Object>();
	/** Stage time gathered since realDoAction last ran. */
	float elapsed = 0;
	boolean first = true;
	Object result;
	
	public AbstractThingActor(Thing thing, Scene scene) {
		super(thing.getMetadata().getName(), scene);
		this.thing = thing;
	}
	
	@Override
	public Object doAction(float delta) {
		elapsed += delta;
		// The first frame always runs; later ones wait until interval has passed.
		if(!first && interval > 0 && elapsed < interval) {
			return null;
		}
		first = false;
		float d = elapsed;
		elapsed = 0;
		try {
			return realDoAction(d);
		} catch(Exception e) {
			ActionContext ac = scene != null ? scene.getActionContext() : new ActionContext();
			thing.doAction("onException", ac, "exception", e);
			return null;
		}
	}
	
	public abstract Object realDoAction(float delta) throws Exception;
	
	public Thing getThing() {
		return thing;
	}
	
	public void setResult(Object result) {
		this.result = result;
	}
	
	@Override
	public Object getResult() {
		return result;
	}
	
	@Override
	public String getLabel() {
		return thing.getMetadata().getLabel();
	}
	
	@Override
	public String getDescription() {
		return thing.getMetadata().getDescription();
	}
	
	@Override
	public String getIcon() {
		return null;
	}
}
