/*
 * Runs chat jobs (Chatter, tool calls, AutoChatter, chat handlers, DSML parsing) against a local
 * AiService whose replies echo "You said: " and the message. The setup starts the service on a
 * free port and initialises the World in a temporary home. It points the Service thing at the
 * service and writes a default chat service config, so that chatters without their own service
 * reach it too. Most tests speak through the httpDo action via say. roles reads back the Chatter
 * the World keeps for a thing, to check the message history built over several calls.
 */
package telbedor.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import aiservice.AiService;
import telbedor.lang.ai.chat.ChatListener;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;
import telbedor.lang.ai.chat.ChatResponse;
import telbedor.lang.ai.chat.ChatService;
import telbedor.lang.ai.chat.Chatter;
import telbedor.lang.ai.chat.ChatterListener;
import telbedor.lang.ai.chat.ToolCall;
import telbedor.lang.event.Event;
import telbedor.lang.event.ai.chat.ChatHandler;
import telbedor.lang.handler.Handler;
import telbedor.lang.handler.HandlerListener;

/**
 * The chat jobs against the AI service stand-in: Chatter, tool calls, AutoChatter, chat event handlers.
 */
public class ChatJobsTest {
	static final String THINGS = "telbedor.ai.test.ChatThings";
	
	@BeforeAll
	static void start(@TempDir Path home) throws Exception {
		// The port returned by start is used to build every URL below.
		int port = AiService.start(0);
		World.getInstance().init(home.toString());
		String url = "http://127.0.0.1:" + port + "/v1/chat/completions";
		// Set before any test asks the Service thing for a chat service.
		World.getInstance().getThing(THINGS + "/@Service").put("url", url);
		// the default chat service config, as the world's setup makes it, with its url from the API config set
		Path config = home.resolve("_local/telbedor/config/DefaultChatService.xml");
		Files.createDirectories(config.getParent());
		// The apiConfig attribute names the ApiConfig entry of the sibling ApiConfigSet.xml, which
		// carries the URL and key.
		Files.writeString(config, "<DefaultChatService name=\"DefaultChatService\"><ChatServices name=\"Default\">"
				+ "<JsonChatService name=\"DeepSeek-default\" descriptors=\"telbedor.ai.JsonChatService\" apiConfig=\"stand-in\"/>"
				+ "</ChatServices></DefaultChatService>");
		Files.writeString(config.resolveSibling("ApiConfigSet.xml"), "<ApiConfigSet name=\"ApiConfigSet\" descriptors=\"telbedor.lang.ai.ApiConfigSet\">"
				+ "<ApiConfig name=\"stand-in\" url=\"" + url + "\" apiKey=\"k\"/></ApiConfigSet>");
	}
	
	static Thing thing(String name) {
		return World.getInstance().getThing(THINGS + "/@" + name);
	}
	
	/**
	 * stream is passed as the string "true" or "false". The result is the reply text.
	 */
	static String say(String chatter, String message, boolean stream) {
		return (String) World.getInstance().getThing(chatter).doAction("httpDo", new ActionContext(), "message", message, "stream", String.valueOf(stream));
	}
	
	static List<String> roles(String chatter) {
		// The Chatter lives in World data under the Chatter class name, ":" and the thing path.
		// Reading it there shows the history that survived earlier httpDo calls.
		Chatter c = (Chatter) World.getInstance().getData(Chatter.class.getName() + ":" + chatter);
		return c.getChatRequest().getMessages().stream().map(ChatMessage::getRole).collect(Collectors.toList());
	}
	
	@Test
	void demoChatterKeepsOneConversationWithTheDefaultService() {
		String chatter = "telbedor.lang.ai.chat.DemoChatter";
		assertEquals("You said: hello one", say(chatter, "hello one", false));
		assertEquals("You said: hello two", say(chatter, "hello two", false));
		assertEquals("You said: hello three", say(chatter, "hello three", true));
		// Three calls to one chatter give six alternating messages. Streamed and non-streamed
		// requests both add to the same conversation.
		assertEquals(List.of("user", "assistant", "user", "assistant", "user", "assistant"), roles(chatter));
	}
	
	@Test
	void streamWithAnEndChunkDeliversTheWholeAnswer() throws Exception {
		// a service that flags the chunk carrying the finish reason as the stream's end
		JsonChatService service = new JsonChatService(thing("Service"), new ActionContext()) {
			@Override
			protected void fireStreamResult(ChatRequest request, ChatResponse response) {
				for(ChatListener listener : listenerList) {
					listener.onStreamResult(this, request, response, response.getChoices().get(0).getFinishReason() != null);
				}
			}
		};
		Chatter chatter = new Chatter();
		chatter.setChatService(service);
		List<String> results = new ArrayList<>();
		// The latch is released only when a stop notice comes while the chatter is no longer
		// streaming, so a stop during the stream does not end the wait.
		CountDownLatch stopped = new CountDownLatch(1);
		chatter.setListener(new ChatterListener() {
			public void startChatting(ChatService chatService) {}
			public void chatStopped() {
				if(!chatter.isStreaming()) {
					stopped.countDown();
				}
			}
			public void onChatServiceResult(ChatMessage message) {
				results.add(message.getContent());
			}
			public void onException(Throwable t) {}
			public void onError(String code, String message) {}
			public void onToolCalls(ChatRequest request, ChatResponse response) {}
			public void onToolCallExecuted(ChatRequest request, ChatResponse response, ToolCall toolCall, ChatMessage toolMessage) {}
		});
		chatter.requestStream("tell me about the river");
		assertTrue(stopped.await(20, TimeUnit.SECONDS));
		// Exactly one result holds the whole echo, so the chunks arrive as one message, not one
		// per chunk.
		assertEquals(List.of("You said: tell me about the river"), results);
	}
	
	/** The tool of the Tools child; adds the arguments a and b. */
	public static Object addNumbers(ActionContext actionContext) {
		// parameters is the tool call's JSON arguments as a map. Values are read as Number,
		// because the parser's exact numeric type is not fixed here.
		Map<?, ?> parameters = (Map<?, ?>) actionContext.getObject("parameters");
		return String.valueOf(((Number) parameters.get("a")).intValue() + ((Number) parameters.get("b")).intValue());
	}
	
	@Test
	void namedToolIsCalledAndItsResultAnswered() {
		String chatter = THINGS + "/@ToolChatter";
		assertEquals("add_numbers returned: 5", say(chatter, "please add_numbers {\"a\": 2, \"b\": 3}", false));
		assertEquals("add_numbers returned: 9", say(chatter, "and add_numbers {\"a\": 4, \"b\": 5}", true));
		// Each tool round adds four messages: the user message, the assistant's call, the tool
		// result and the final answer. Two rounds give eight.
		assertEquals(List.of("user", "assistant", "tool", "assistant", "user", "assistant", "tool", "assistant"), roles(chatter));
	}
	
	/**
	 * Static, so the handler made from the thing's create action and this test share one list.
	 * Requests are kept in arrival order.
	 */
	static final List<String> handled = new ArrayList<>();
	
	/** Create action of the handler thing: answers each request with it and " ok". */
	public static Handler<String, String> createHandler(ActionContext actionContext) {
		return new Handler<String, String>() {
			List<HandlerListener<String, String>> listeners = new ArrayList<>();
			
			public void handle(String request) {
				handled.add(request);
				for(HandlerListener<String, String> listener : listeners) {
					// The reply is the request plus " ok". The AutoChatter sends it back, so each
					// round nests one more "You said:" and " ok".
					listener.onHandlerResponse(this, request, request + " ok");
				}
			}
			
			public void addListener(HandlerListener<String, String> listener) {
				listeners.add(listener);
			}
			
			public void removeListener(HandlerListener<String, String> listener) {
				listeners.remove(listener);
			}
		};
	}
	
	/**
	 * One count per onResult call. await returns true only after all four have come.
	 */
	static final CountDownLatch autoReplies = new CountDownLatch(4);
	
	/** onResult of the AutoChatter thing, run after its monitor has had the reply. */
	public static void onAutoReply(ActionContext actionContext) {
		autoReplies.countDown();
	}
	
	@Test
	void autoChatterLoopsUntilItsMonitorStops() throws Exception {
		// create sends the start content
		thing("AutoChatter").doAction("create", new ActionContext());
		assertTrue(autoReplies.await(20, TimeUnit.SECONDS));
		// maxCount 3: the handler gets three replies, the fourth ends the loop
		assertEquals(List.of("You said: go", "You said: You said: go ok", "You said: You said: You said: go ok ok"), handled);
	}
	
	@Test
	void chatHandlerTurnsAnEventIntoAReply() {
		ActionContext actionContext = new ActionContext();
		ChatHandler chatHandler = (ChatHandler) thing("ChatHandler").doAction("create", actionContext);
		Event event = new Event("hi handler");
		// The checks right after handleEvent rely on the chain having run by the time it returns.
		chatHandler.handleEvent(event);
		
		// ChatHandler -onResult-> ChatResultToString -success-> SetChatterRoleHandler -finished->
		assertEquals("finished", event.getOutputName());
		assertEquals(chatHandler, event.getData());
		assertEquals("You said: hi handler", chatHandler.getSystemChatMessage().getContent());
	}
	
	@Test
	void aiActionsChooseTheServiceAndJoinThePrompt() {
		Thing ask = thing("Ask");
		assertTrue(ask.doAction("getChatService", new ActionContext()) instanceof JsonChatService);
		// The two prompt parts are joined with a blank line.
		assertEquals("You are a tester.\n\nBe brief.", ask.doAction("getPromptText", new ActionContext()));
	}
	
	@Test
	void dsmlToolCallsAreParsed() {
		JsonChatService service = (JsonChatService) thing("Service").doAction("create", new ActionContext());
		// The tags for b use the ASCII bar while the rest use the fullwidth bar, so both forms
		// must parse. The value "2" becomes the number 2, and "three" stays a string.
		String content = "Let me add.<｜DSML｜function_calls><｜DSML｜invoke name=\"add_numbers\">"
				+ "<｜DSML｜parameter name=\"a\">2</｜DSML｜parameter><|DSML|parameter name=\"b\">three</|DSML|parameter>"
				+ "</｜DSML｜invoke></｜DSML｜function_calls>";
		List<ToolCall> calls = DsmlSupport.parse(content, null, null, service);
		assertEquals(1, calls.size());
		assertEquals(Map.of("a", 2, "b", "three"), calls.get(0).getFunction().getArgumentsMap());
		// The call's name add_numbers was matched to a tool thing through the service.
		assertNotNull(calls.get(0).getToolThing());
	}
}
