package telbedor.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.ActionContext;
import org.xmeta.ActionException;
import org.xmeta.World;

import com.sun.net.httpserver.HttpServer;

import aiservice.AiService;
import telbedor.lang.ai.AiTestWorld;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;

/**
 * Chat faults: the end of a stream answered by an error, lines after a cancel, a tool in a
 * ToolSet, a streamed reply cut at length, a quota error taken for an overflow, an
 * overflowing summary compacted in turn. Replies the stand-in does not give come from a tiny server
 * of canned replies.
 */
public class ChatFaultsTest {
	static final String THINGS = "_local.test.ChatFaults";
	/** The canned replies, one per request in order: a JSON body is sent as an HTTP 400 error, any other as SSE. */
	static final Queue<String> replies = new ConcurrentLinkedQueue<>();
	
	@BeforeAll
	static void start(@TempDir Path home) throws Exception {
		String standIn = "http://127.0.0.1:" + AiService.start(0) + "/v1/chat/completions";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			String reply = replies.poll();
			boolean error = reply.startsWith("{");
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", error ? "application/json" : "text/event-stream");
			ex.sendResponseHeaders(error ? 400 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		World.getInstance().init(home.toString());
		String service = "<JsonChatService descriptors=\"telbedor.ai.JsonChatService\" apiKey=\"k\" model=\"m\" ";
		AiTestWorld.write(home.resolve("_local/test/ChatFaults.xml"), "<thing name=\"ChatFaults\">"
				+ service + "name=\"Canned\" url=\"http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions\"/>"
				+ service + "name=\"WithToolSet\" url=\"" + standIn + "\"><Tools name=\"Tools\" descriptors=\"telbedor.lang.ai.chat.Tools\">"
				+ "<ToolSet name=\"set\"><Tool name=\"twice\" description=\"Doubles n.\" parameters='{\"type\":\"object\",\"properties\":{\"n\":{\"type\":\"number\"}}}'>"
				+ "<actions name=\"actions\"><JavaAction name=\"execute\" className=\"telbedor.ai.ChatFaultsTest\" methodName=\"twice\"/></actions>"
				+ "</Tool></ToolSet></Tools></JsonChatService>"
				+ chatter("Overflow", "Canned") + chatter("Loop", "Canned") + chatter("Cut", "Canned") + chatter("Quota", "Canned") + chatter("ToolSetChatter", "WithToolSet")
				+ "</thing>");
	}
	
	static String chatter(String name, String service) {
		return "<Chatter name=\"" + name + "\" descriptors=\"telbedor.lang.ai.chat.Chatter\" chatService=\"" + THINGS + "/@" + service + "\"/>";
	}
	
	static String say(String chatter, String message, boolean stream) {
		return (String) World.getInstance().getThing(THINGS + "/@" + chatter).doAction("httpDo", new ActionContext(), "message", message, "stream", String.valueOf(stream));
	}
	
	/** An SSE reply of the pieces, one chunk each; the last chunk has the finish reason. */
	static String sse(String finishReason, String... pieces) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < pieces.length; i++) {
			String finish = i == pieces.length - 1 ? ",\"finish_reason\":\"" + finishReason + "\"" : "";
			sb.append("data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"").append(pieces[i]).append("\"}").append(finish).append("}]}\n\n");
		}
		return sb.append("data: [DONE]\n\n").toString();
	}
	
	/** The tool in the ToolSet: twice n. */
	public static Object twice(ActionContext actionContext) {
		return String.valueOf(2 * ((Number) ((Map<?, ?>) actionContext.getObject("parameters")).get("n")).intValue());
	}
	
	@Test
	void streamAnsweredByTheOverflowErrorEndsWithTheResentAnswer() {
		replies.add("{\"error\":{\"code\":\"context_length_exceeded\",\"message\":\"This model's maximum context length is 8192 tokens\"}}");
		replies.add(sse("stop", "the whole ", "answer"));
		// the only message is dropped to a file and the request resent
		assertEquals("the whole answer", say("Overflow", "long ".repeat(1000), true));
	}
	
	@Test
	void quotaErrorIsNotTakenForAnOverflow() {
		replies.add("{\"error\":{\"code\":\"insufficient_quota\",\"message\":\"You exceeded your current quota\"}}");
		replies.add(sse("stop", "resent"));
		// the error ends the round: nothing is dropped and nothing resent
		assertEquals("", say("Quota", "long ".repeat(1000), true));
		assertEquals(1, replies.size());
		replies.clear();
	}
	
	@Test
	void overflowingSummaryOfASyncRequestIsNotCompactedInTurn() {
		for(int i = 0; i < 40; i++) {
			replies.add("{\"error\":{\"code\":\"context_length_exceeded\",\"message\":\"This model's maximum context length is 8192 tokens\"}}");
		}
		ChatRequest request = new ChatRequest();
		for(int i = 0; i < 7; i++) {
			String text = (i + " ").repeat(5000);
			request.addMessage(i % 2 == 0 ? ChatMessage.newUserMessage(text) : ChatMessage.newAssistantMessage(text));
		}
		JsonChatService service = new JsonChatService(World.getInstance().getThing(THINGS + "/@Canned"), new ActionContext());
		assertThrows(ActionException.class, () -> service.request(request));
		// three sends with one summary each: a summary that overflows ends with the fallback text
		assertEquals(6, 40 - replies.size());
		replies.clear();
	}
	
	@Test
	void noLineOfALoopingStreamIsDeliveredAfterTheGuardCancelsIt() {
		replies.add(sse("stop", "again and again. ".repeat(30), " STALE"));
		replies.add(sse("stop", "fresh answer"));
		assertEquals("fresh answer", say("Loop", "loop please", true));
	}
	
	@Test
	void toolInAToolSetIsOfferedCalledAndItsResultUsed() {
		assertEquals("twice returned: 14", say("ToolSetChatter", "please twice {\"n\": 7}", false));
	}
	
	@Test
	void streamedReplyContinuedAfterLengthIsReturnedWhole() {
		replies.add(sse("length", "part one, "));
		replies.add(sse("stop", "part two"));
		assertEquals("part one, part two", say("Cut", "tell me", true));
	}
}
