package telbedor.lang.util;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.xmeta.Thing;

import telbedor.lang.executor.Executor;
import telbedor.lang.task.TaskManager;

/**
 * Saves things from any thread, one save of a thing file at a time, and remembers when each was
 * last saved.
 */
public class SaveThingUtils {
	private static final String TAG = SaveThingUtils.class.getName();
	
	/** Root thing path -> time of its last save. */
	private static final Map<String, Long> saveTimes = new ConcurrentHashMap<String, Long>();
	/** Root thing paths with a delayed save waiting. */
	private static final Set<String> pendings = ConcurrentHashMap.newKeySet();
	
	public static void save(Thing thing) {
		Thing root = thing.getRoot();
		synchronized(root) {
			root.save();
		}
		saveTimes.put(root.getMetadata().getPath(), System.currentTimeMillis());
	}
	
	/** The time of the thing's last save through this class, 0 if never. */
	public static long getLastSaveTime(Thing thing) {
		Long time = saveTimes.get(thing.getRoot().getMetadata().getPath());
		return time == null ? 0 : time;
	}
	
	/**
	 * Saves the thing after delay ms; calls made while a save is waiting add no other save.
	 */
	public static void saveThing(Thing thing, long delay) {
		String path = thing.getRoot().getMetadata().getPath();
		if(pendings.add(path)) {
			TaskManager.getScheduledExecutorService().schedule(() -> {
				pendings.remove(path);
				try {
					save(thing);
				}catch(Exception e) {
					Executor.warn(TAG, "Save thing exception, path=" + path, e);
				}
			}, delay, TimeUnit.MILLISECONDS);
		}
	}
}
