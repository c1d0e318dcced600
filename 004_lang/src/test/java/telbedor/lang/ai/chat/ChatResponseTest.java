/*
 * Tests how streamed chat chunks merge into one response, how tool results are added to a request,
 * how messages with extra text and images are cloned, how function arguments are parsed, and
 * whether the tail repetition guard flags loops. Helper methods build single-choice chunks and
 * tool calls so each test can feed them in order.
 */
package telbedor.lang.ai.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import telbedor.lang.ai.TokenUsage;
import telbedor.lang.util.text.TailRepetitionGuard;

class ChatResponseTest {
	/**
	 * Wraps a message with the given content, finish reason and tool calls in a response with no
	 * request. The calls go into a mutable list so that merging can add to it.
	 */
	static ChatResponse chunk(String content, String finishReason, ToolCall... calls) {
		ChatMessage message = new ChatMessage("assistant", content);
		message.setFinishReason(finishReason);
		if(calls.length > 0) {
			message.setToolCalls(new java.util.ArrayList<>(List.of(calls)));
		}
		return new ChatResponse(null, message);
	}
	
	static ToolCall call(int index, String id, String name, String arguments) throws Exception {
		// Only the first fragment of a call carries an id and the "function" type; later fragments
		// pass null for both and are matched by index.
		ToolCall call = new ToolCall(null, null, null, id, id == null ? null : "function", index);
		call.setFunction(name, arguments);
		return call;
	}
	
	@Test
	void streamPiecesAndToolCallFragmentsMergeByIndex() throws Exception {
		ChatResponse response = chunk("Hel", null, call(0, "c1", "add", "{\"a\":"));
		// The index 0 fragment appends "1}" to that call's arguments, index 1 starts a second
		// call, and the content pieces join into "Hello".
		response.addResponse(chunk("lo", null, call(0, null, null, "1}"), call(1, "c2", "sub", "")));
		ChatResponse last = chunk(null, "tool_calls", call(1, null, null, "{\"b\":2}"));
		TokenUsage usage = new TokenUsage();
		usage.setTotalTokens(7);
		last.setUsage(usage);
		// The last chunk's finish reason and usage are what the merged response reports.
		response.addResponse(last);
		
		assertEquals("Hello", response.getContent());
		ChatMessage message = response.getChoices().get(0);
		assertEquals("tool_calls", message.getFinishReason());
		assertEquals(7, response.getUsage().getTotalTokens());
		List<ToolCall> calls = message.getToolCalls();
		assertEquals(2, calls.size());
		assertEquals("c1", calls.get(0).getId());
		assertEquals("add", calls.get(0).getFunction().getName());
		// The merged argument text {"a":1} parses to the number 1.
		assertEquals(1, calls.get(0).getFunction().getArgumentsMap().get("a"));
		assertEquals("sub", calls.get(1).getFunction().getName());
		assertEquals(2, calls.get(1).getFunction().getArgumentsMap().get("b"));
	}
	
	@Test
	void toolResultsAreAddedOnceWhenBothCallersCheck() throws Exception {
		ChatRequest request = new ChatRequest();
		request.addMessage(ChatMessage.newUserMessage("add twice"));
		ChatResponse response = chunk(null, "tool_calls", call(0, "c1", "add", "{}"), call(1, "c2", "add", "{}"));
		ChatMessage message = response.getChoices().get(0);
		for(ToolCall toolCall : message.getToolCalls()) {
			toolCall.callBackSetResult("3");
		}
		// both results are present when each caller runs the check
		assertTrue(message.checkToolCall(request));
		assertFalse(message.checkToolCall(request));
		assertEquals(4, request.getMessages().size());
	}
	
	@Test
	void additionTextImagesAndToolCallsKeepTheirMessage() throws Exception {
		ChatMessage message = new ChatMessage("user", "look");
		message.addImage("http://host/a.png");
		message.setAdditionContent(" please");
		// Once an addition is set, getContent gives only that addition, while the text part stays
		// "look", as the clone shows.
		assertEquals(" please", message.getContent());
		
		ChatMessage copy = message.clone();
		// The clone keeps both request contents, the text and the image.
		assertEquals(2, copy.getRequestContents().size());
		assertEquals("look", copy.getTextContent());
		assertEquals(" please", copy.getAdditionContent());
		ChatMessage calls = chunk(null, "tool_calls", call(0, "c1", "add", "{}")).getChoices().get(0).clone();
		assertEquals("c1", calls.getToolCalls().get(0).getId());
	}
	
	@Test
	void argumentsWithTrailingContentDoNotParse() throws Exception {
		Function function = new Function("f", "{\"a\":1}{\"a\":2}");
		// Two JSON objects in a row fail to parse, while an empty argument string parses to an
		// empty map.
		assertThrows(Exception.class, function::parseArguments);
		Function empty = new Function("f", "");
		empty.parseArguments();
		assertTrue(empty.getArgumentsMap().isEmpty());
	}
	
	@Test
	void tailRepetitionGuardFindsLoops() {
		TailRepetitionGuard guard = new TailRepetitionGuard();
		String sentence = "The answer is in the next paragraph, please read on. ";
		// The 53-character sentence repeated 8 times spans over 400 characters and at least three
		// periods. It is flagged even though the text stops inside the ninth copy.
		assertTrue(guard.detect("Intro. " + sentence.repeat(8) + "The answer").loop);
		// Two copies fall short of MIN_REPEATS and MIN_LOOP_CHARS.
		assertFalse(guard.detect("Intro. " + sentence.repeat(2)).loop);
		StringBuilder counting = new StringBuilder();
		for(int i = 0; i < 200; i++) {
			counting.append("line ").append(i).append('\n');
		}
		// Numbered lines never repeat exactly, so no period matches back far enough.
		assertFalse(guard.detect(counting.toString()).loop);
		// 500 newlines repeat far enough, but the last period trims to empty, so blank runs are
		// not reported as loops.
		assertFalse(guard.detect("\n".repeat(500)).loop);
	}
}
