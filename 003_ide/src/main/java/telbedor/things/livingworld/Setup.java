package telbedor.things.livingworld;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.stage.Stage;
import telbedor.lang.stage.StageManager;

/**
 * Builds the living world from the seed: each thing telbedor.things.livingworld.seed.X is copied to
 * _local.X (the DemoWorld stage, its page WorldView, its web API WorldApi and the chat service config),
 * then the DemoWorld stage is started.
 */
public class Setup {
	public static final String WORLD = "_local.world.DemoWorld";
	static final String SEED = "telbedor.things.livingworld.seed.";
	static final String[] SEEDS = {"world.DemoWorld", "world.WorldView", "world.WorldApi", "telbedor.config.DefaultChatService"};
	static final String CHAT_SERVICE = "telbedor.config.DefaultChatService";
	
	public static Object create(ActionContext actionContext) {
		List<String> copied = copySeeds(true);
		startWorld();
		return "世界已生成：" + copied;
	}
	
	/**
	 * Copies a seed thing when its _local copy is missing, or was made from the seed and the seed (or
	 * the port setting) has changed since (or create is true). A _local thing not made from the seed
	 * (no seedHash) is kept.
	 */
	static List<String> copySeeds(boolean create) {
		World world = World.getInstance();
		List<String> copied = new ArrayList<String>();
		for(String path : SEEDS) {
			Thing copy = world.getThing(SEED + path).detach();
			if(CHAT_SERVICE.equals(path)) {
				// The chat services point at the AI service on this machine; its port is a setting.
				for(Thing group : copy.getChilds()) {
					for(Thing service : group.getChilds()) {
						service.set("url", "http://127.0.0.1:" + Integer.getInteger("telbedor.aiPort", 8931) + "/v1/chat/completions");
					}
				}
			}
			// The hash is of the copy, so a changed setting is synced as a changed seed is.
			String hash = fingerprint(copy);
			Thing local = world.getThing("_local." + path);
			String localHash = local == null ? null : local.getString("seedHash");
			if(local == null || (localHash != null && (create || !hash.equals(localHash)))) {
				copy.set("seedHash", hash);
				copy.saveAs("_local", "_local." + path);
				copied.add(path);
			}
		}
		return copied;
	}
	
	/**
	 * Starts the DemoWorld stage; a stage still holding an older copy of the world thing is disposed and
	 * made again from the current one.
	 */
	static void startWorld() {
		Thing world = World.getInstance().getThing(WORLD);
		Stage stage = StageManager.getStage(world);
		if(stage.getThing() != world) {
			stage.dispose();
			stage = StageManager.getStage(world);
		}
		stage.start();
	}
	
	/** A digest of a thing's type name, attributes and children. */
	static String fingerprint(Thing thing) {
		StringBuilder sb = new StringBuilder();
		appendThing(thing, sb);
		return UUID.nameUUIDFromBytes(sb.toString().getBytes(StandardCharsets.UTF_8)).toString();
	}
	
	private static void appendThing(Thing thing, StringBuilder sb) {
		Map<String, Object> attributes = new TreeMap<String, Object>(thing.getAttributes());
		sb.append('<').append(thing.getThingName()).append(attributes).append('\n');
		for(Thing child : thing.getChilds()) {
			appendThing(child, sb);
		}
		sb.append("</>\n");
	}
}
