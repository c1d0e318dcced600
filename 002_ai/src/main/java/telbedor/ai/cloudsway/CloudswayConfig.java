package telbedor.ai.cloudsway;

import org.xmeta.Thing;

import telbedor.lang.util.TelbeDorUtils;

/**
 * The default Cloudsway settings, kept in the thing _local.telbedor.config.DefaultCloudswayConfig
 * (made from the descriptor telbedor.ai.cloudsway.CloudswayConfig on first use).
 */
public class CloudswayConfig {
	/**
	 * The default access key, the attribute ak of the default config; null when blank.
	 */
	public static String getDefaultAk() {
		Thing config = TelbeDorUtils.getThingIfNotExistsCreate("_local.telbedor.config.DefaultCloudswayConfig", "_local", "telbedor.ai.cloudsway.CloudswayConfig");
		return config.getStringBlankAsNull("ak");
	}
}
