package telbedor.lang.ai;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.xmeta.World;

import aiservice.AiService;

/**
 * A world at a new home whose default chat service is a JsonChatService of the AI service
 * stand-in, started on a free port.
 */
public class AiTestWorld {
	public static void init(Path home) throws Exception {
		int port = AiService.start(0);
		World.getInstance().init(home.toString());
		write(home.resolve("_local/telbedor/config/DefaultChatService.xml"), "<thing name=\"DefaultChatService\"><thing name=\"Default\">"
				+ "<JsonChatService name=\"stand-in\" descriptors=\"telbedor.ai.JsonChatService\" model=\"test\" apiKey=\"test\""
				+ " url=\"http://127.0.0.1:" + port + "/v1/chat/completions\"/></thing></thing>");
	}
	
	public static void write(Path file, String xml) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
	}
	
	/** Waits up to 10 s for the condition. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean()) {
			if(System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}
}
