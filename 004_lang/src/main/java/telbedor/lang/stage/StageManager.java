/*
 * Keeps one Stage per thing path in a static map. getStage creates stages on first request and
 * tells each StageManagerListener when a stage is registered, and unregister tells them when it is
 * removed. A listener's exception is logged, and the remaining listeners are still called.
 * autoStart starts every registered stage thing whose autoStart attribute is true.
 */
package telbedor.lang.stage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.executor.Executor;
import telbedor.lang.util.TelbeDorUtils;

public class StageManager {
	private static final String TAG = StageManager.class.getName();
	
	/**
	 * Keyed by thing path, so it is the path, not the Thing instance, that identifies a stage.
	 */
	static Map<String, Stage> stageMap = new HashMap<String, Stage>();
	static List<StageManagerListener> listeners = new CopyOnWriteArrayList<StageManagerListener>();
	
	public static Stage getStage(Thing thing){
		String path = thing.getMetadata().getPath();
		Stage stage = stageMap.get(path);
		if(stage == null){
			stage = new Stage(thing);
			stageMap.put(path, stage);
			for(StageManagerListener listener : listeners){
				try{
					listener.stageRegistered(stage);
				}catch(Exception e){
					Executor.warn(TAG, "Invoke listener exception", e);
				}
			}
		}
		return stage;
	}
	
	/**
	 * Looks each path up again in the World and returns only the things that still exist.
	 */
	public static List<Thing> getStageThings(){
		List<Thing> things = new ArrayList<Thing>();
		World world = World.getInstance();
		for(String path : stageMap.keySet()){
			Thing thing = world.getThing(path);
			if(thing != null){
				things.add(thing);
			}
		}
		
		return things;
	}
	
	protected static void unregister(Stage stage){
		String path = stage.getThing().getMetadata().getPath();
		stageMap.remove(path);

		for(StageManagerListener listener : listeners){
			try{
				listener.stageUnregistered(stage);
			}catch(Exception e){
				Executor.warn(TAG, "Invoke listener exception", e);
			}
		}
	}
	
	/**
	 * 启动所有已注册且设置了autoStart的舞台
	 */
	public static void autoStart(ActionContext actionContext){
		Thing register = World.getInstance().getThing("telbedor.lang.stage.Stages");
        // Stage things are found as registered children of the telbedor.lang.stage.Stages thing.
        List<Thing> stages = TelbeDorUtils.searchRegistThings(register, "child", Collections.emptyList(), actionContext);
		for(Thing stageThing : stages){
			if(stageThing.getBoolean("autoStart")){
				Stage stage = getStage(stageThing);
				stage.start();
			}
		}
	}
}
