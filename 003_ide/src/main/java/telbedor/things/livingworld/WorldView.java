package telbedor.things.livingworld;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.xmeta.ActionContext;

/**
 * The world page (httpDo of _local.world.WorldView): WorldView.html, which polls WorldApi.
 */
public class WorldView {
	public static String httpDo(ActionContext actionContext) throws Exception {
		try(InputStream in = WorldView.class.getResourceAsStream("WorldView.html")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
