/*
 * Walks one ChatAgent for a plain Person thing through chatting, session saving, stop, rollback,
 * system prompt and reset, tools, sub-agents and apps, in that order. Later steps rely on the
 * messages and session built by earlier ones. The chat service comes from AiTestWorld, and its
 * replies start with "You said: " or repeat a fenced block of the request, as the assertions show.
 */
package telbedor.lang.ai.app;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.AiTestWorld;
import telbedor.lang.ai.chat.ChatMessage;

public class ChatAgentTest {
	@TempDir
	Path home;
	
	@Test
	void chatAgentAnswersSavesStopsResetsAndRollsBack() throws Exception {
		AiTestWorld.init(home);
		// a plain thing, as a person of the world may be
		Thing person = new Thing();
		person.set("name", "Person");
		person.saveAs("_local", "_local.test.Person");
		
		ChatAgent agent = ChatAgent.getChatAgent(person);
		// getChatAgent must return one agent per thing.
		assertSame(agent, ChatAgent.getChatAgent(person));
		// the context's session entries hold the agent's session, not the edited thing
		assertNotSame(person, agent.getSessionThing());
		assertSame(agent.getSessionThing(), agent.getActionContext().getObject("sessionThing"));
		assertSame(agent.getSessionThing(), agent.getActionContext().getObject("chatSession"));
		// The reply to this request is its fenced block.
		agent.request("first\n```text\none\n```");
		assertTrue(AiTestWorld.waitFor(() -> !agent.isChatting()));
		agent.request("second");
		assertTrue(AiTestWorld.waitFor(() -> !agent.isChatting()));
		List<ChatMessage> messages = agent.getChatRequest().getMessages();
		// There are five messages: one before the first request, then a request and a reply for
		// each turn, which puts the first reply at index 2 and the second at index 4.
		assertEquals(5, messages.size(), messages.toString());
		assertEquals("```text\none\n```", messages.get(2).getContent());
		assertEquals("You said: second", messages.get(4).getContent());
		
		// the session is saved in _local under the path kept in ai_chatsession
		String sessionPath = person.getString("ai_chatsession");
		assertTrue(sessionPath.startsWith("_local.chatsession.p"));
		// The dotted session path maps to a file path, for example _local.chatsession.pX to
		// _local/chatsession/pX.xml under home.
		Path file = home.resolve(sessionPath.replace('.', '/') + ".xml");
		assertTrue(AiTestWorld.waitFor(() -> Files.isRegularFile(file) && read(file).contains("You said: second")));
		
		// a stopped request does not hold up the next one
		agent.request("third");
		// Stopping marks the current request aborted, and the next request must still be answered.
		agent.stopChat();
		assertTrue(agent.getChatRequest().isAborted());
		agent.request("fourth");
		assertTrue(AiTestWorld.waitFor(() -> !agent.isChatting()));
		// messages is the list fetched earlier; the reply to "fourth" is expected to appear in
		// that same list.
		assertTrue(messages.stream().anyMatch(m -> m.isAssistantMessage() && m.getContent().contains("fourth")));
		
		// rollback returns text containing "fourth" and must leave a non-user message last.
		assertTrue(agent.rollback().contains("fourth"));
		assertFalse(messages.get(messages.size() - 1).isUserMessage());
		
		agent.setSystemPrompt("You are a tester.");
		agent.setSystemPrompt("You are a tester, too.");
		// Setting the prompt twice must keep a single Prompt child in the session.
		assertEquals(1, agent.getSessionThing().getChilds("Prompt").size());
		agent.reset();
		// reset leaves only the system prompt, holding the latest text.
		assertEquals(1, agent.getChatRequest().getMessages().size());
		assertEquals("You are a tester, too.", agent.getChatRequest().getMessages().get(0).getContent());
		
		// the session tool set is made once
		Thing tools = agent.getTools();
		assertNotNull(tools);
		assertSame(tools, agent.getTools());
		assertNotNull(World.getInstance().getThing(sessionPath));
		
		// a sub-agent is added once, and its report reaches the managed agent as a request
		Thing helper = new Thing("telbedor.lang.MetaDescriptor3");
		helper.set("name", "Helper");
		helper.saveAs("_local", "_local.test.Helper");
		String reference = agent.addSubAgent(helper);
		assertTrue(agent.hasSubAgent(helper));
		// Adding the same helper again returns null.
		assertNull(agent.addSubAgent(helper));
		ChatAgent helperAgent = agent.getAppAgent(reference);
		assertSame(ChatAgent.getChatAgent(helper), helperAgent);
		ChatAgent.addManagedAgent(person);
		// The report must arrive as a request to the managed person agent: after reset this gives
		// three messages, with the fenced block as the reply at index 2.
		helperAgent.reportToAgent(person.getMetadata().getPath(), "done\n```text\nreported\n```");
		assertTrue(AiTestWorld.waitFor(() -> agent.getChatRequest().getMessages().size() == 3 && !agent.isChatting()));
		assertEquals("```text\nreported\n```", agent.getChatRequest().getMessages().get(2).getContent());
		ChatAgent.removeManagedAgent(person);
		
		// an app registered in the index is created, installed and removed
		Files.writeString(home.resolve("_local/test/NotesApp.xml"), "<thing name=\"NotesApp\" icon=\"note.png\" app=\"telbedor.lang.MetaDescriptor3\""
				+ " th_registThing=\"child|telbedor.lang.ai.agent.AIQuickThingIndex\"><actions name=\"actions\"><GetThing name=\"getThing\" attributeName=\"app\"/></actions></thing>");
		// NotesApp registers itself in the AIQuickThingIndex, and the first available app must
		// carry its icon.
		assertEquals("note.png", agent.getAvailableApps().get(0).get("icon"));
		String appPath = agent.createApp("_local.test.NotesApp", "notes", "Notes", null, null, null);
		// Creating the app raises the installed count to 2, and removing it brings the count back
		// to 1.
		assertEquals(2, agent.getInstalledApps().size());
		agent.removeApp(World.getInstance().getThing(appPath));
		assertEquals(1, agent.getInstalledApps().size());
	}
	
	/**
	 * Returns "" on any read failure, so the polling check simply tries again.
	 */
	static String read(Path file) {
		try {
			return Files.readString(file);
		}catch(Exception e) {
			return "";
		}
	}
}
