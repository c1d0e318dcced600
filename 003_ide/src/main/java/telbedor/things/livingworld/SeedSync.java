package telbedor.things.livingworld;

import java.util.List;

import org.xmeta.ActionContext;

/**
 * Copies the seed's changes into _local (see Setup.copySeeds) and makes sure the DemoWorld stage runs
 * the current copy of the world.
 */
public class SeedSync {
	public static Object run(ActionContext actionContext) {
		List<String> copied = Setup.copySeeds(false);
		Setup.startWorld();
		return copied.isEmpty() ? "种子无变化" : "已同步：" + copied;
	}
}
