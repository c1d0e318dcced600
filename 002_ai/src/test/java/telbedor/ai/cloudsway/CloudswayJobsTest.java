/*
 * Calls the Cloudsway actions of things under telbedor.ai.test.AiServiceThings against a local
 * AiService. The setup puts the service's base URL, with the path each action expects, on every
 * thing. Tests then check chat, completion, streamed completion, embedding, speech and video-task
 * answers. StreamCompletion reports chunks, failures and its end through the static collect method
 * into a shared list.
 */
package telbedor.ai.cloudsway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.ActionContext;
import org.xmeta.ActionException;
import org.xmeta.Thing;
import org.xmeta.World;

import aiservice.AiService;
import telbedor.lang.ai.AiTestWorld;
import telbedor.lang.util.JacksonFormator;

/**
 * The Cloudsway actions against the AI service stand-in.
 */
public class CloudswayJobsTest {
	static final String THINGS = "telbedor.ai.test.AiServiceThings";
	/**
	 * Static, so the setup and the speech test share one home directory.
	 */
	@TempDir
	static Path home;
	
	@BeforeAll
	static void start() throws Exception {
		String url = "http://127.0.0.1:" + AiService.start(0);
		World.getInstance().init(home.toString());
		// Chat gets "/v1" and Embedding the full "/embeddings" path. The other things get the bare
		// base URL.
		thing("Chat").put("url", url + "/v1");
		thing("Completion").put("url", url);
		thing("Embedding").put("url", url + "/embeddings");
		thing("Speech").put("url", url);
		thing("NarSpeech").put("url", url);
		thing("Video").put("url", url);
	}
	
	/**
	 * The test polls this list while collect adds to it, and CopyOnWriteArrayList allows that
	 * without locking.
	 */
	static final List<Object> streamed = new CopyOnWriteArrayList<Object>();
	
	/** onStreamResult, onFailure and onStreamRequestFinished of StreamCompletion. */
	public static void collect(ActionContext actionContext) {
		Thing result = (Thing) actionContext.getObject("result");
		Object e = actionContext.getObject("e");
		// A call with neither result nor exception is the finish, recorded as "END".
		streamed.add(result != null ? result.getString("result") : e != null ? e : "END");
	}
	
	static Thing thing(String name) {
		return World.getInstance().getThing(THINGS + "/@" + name);
	}
	
	@Test
	void chatAndCompletionReturnTheirResponses() {
		Thing chat = (Thing) thing("Chat").doAction("chat", new ActionContext());
		assertEquals("You said: hello cloud", chat.getThing("choices/message").getString("content"));
		
		Thing baiduApp = new Thing("telbedor.baidu.BaiduApp");
		baiduApp.set("accessToken", "token-1");
		thing("Completion").put("baiduApp", baiduApp);
		Thing completion = (Thing) thing("Completion").doAction("completion", new ActionContext());
		assertEquals("You said: hello baidu", completion.getString("result"));
		
		// without an app, the default app has no token, and the error answer is thrown
		thing("Completion").put("baiduApp", null);
		ActionException e = assertThrows(ActionException.class, () -> thing("Completion").doAction("completion", new ActionContext()));
		assertEquals("Access token invalid or no longer valid", e.getMessage());
	}
	
	@Test
	void streamedCompletionDeliversEachChunk() throws Exception {
		// StreamCompletion gets its URL here, because the setup does not set it.
		thing("StreamCompletion").put("url", thing("Completion").getString("url"));
		Thing baiduApp = new Thing("telbedor.baidu.BaiduApp");
		baiduApp.set("accessToken", "token-1");
		thing("StreamCompletion").put("baiduApp", baiduApp);
		thing("StreamCompletion").doAction("completion", new ActionContext());
		AiTestWorld.waitFor(() -> streamed.contains("END"));
		// != compares references. It finds the marker because the "END" literal in collect is the
		// same interned String.
		assertEquals("You said: hello stream", streamed.stream().filter(o -> o != "END").map(String::valueOf).collect(Collectors.joining()));
	}
	
	@Test
	void embeddingRequestIsPostedAndAnswered() throws Exception {
		thing("Embedding").set("input", List.of("apple pie", "car engine"));
		String json = (String) thing("Embedding").doAction("cloudswayRequest", new ActionContext());
		// data has one embedding entry per input string.
		List<Map<String, Object>> data = (List<Map<String, Object>>) JacksonFormator.parse(json, Map.class).get("data");
		assertEquals(2, data.size());
	}
	
	@Test
	void speechIsSavedAsAudioWhoseLengthFollowsTheText() throws Exception {
		thing("Speech").set("input", "hello world");
		Path speech = Files.write(home.resolve("speech.wav"), (byte[]) thing("Speech").doAction("oSpeech", new ActionContext()));
		thing("NarSpeech").set("input", "hello world, again");
		Path nar = Files.write(home.resolve("nar.wav"), (byte[]) thing("NarSpeech").doAction("narShortTextToSpeech", new ActionContext()));
		// 0.1 s a character at 16000 frames a second
		assertEquals(11 * 1600, AudioSystem.getAudioInputStream(speech.toFile()).getFrameLength());
		// "hello world" is 11 characters, giving 17600 frames. "hello world, again" is 18, giving
		// 28800.
		assertEquals(18 * 1600, AudioSystem.getAudioInputStream(nar.toFile()).getFrameLength());
	}
	
	@Test
	void videoTaskIsCreatedThenQueried() throws Exception {
		String taskId = (String) thing("Video").doAction("maaSHaiperVideo", new ActionContext());
		// The id from the create action is set on the thing, so the query action can send it back.
		// The returned map echoes the id and the prompt.
		thing("Video").set("taskId", taskId);
		Map<?, ?> task = (Map<?, ?>) thing("Video").doAction("maaSHaiperVideoTask", new ActionContext());
		assertEquals(taskId, task.get("taskId"));
		assertEquals("a boat at sea", task.get("prompt"));
	}
}
