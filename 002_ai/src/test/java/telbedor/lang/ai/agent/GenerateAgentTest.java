/*
 * Tests agents that fill things flagged ai_needGenerate, using assistants written to _local XML
 * files and the chat service set up by AiTestWorld. Each requirement carries a fenced json or xml
 * block, and the expectations assume the reply is built from that block, so a JsonThingChatTask
 * turns it into children. The tests cover a full generate run with role, stop and reset,
 * depth-first mode, an EditAssistant merge, and replies through a GenerateAssistant and a
 * PromptAssistant. Results arrive after execute or request returns, so each test polls with
 * waitFor and checks saved files with saved.
 */
package telbedor.lang.ai.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.AiTestWorld;
import telbedor.lang.ai.agent.assistant.AbstractChatAssistant;
import telbedor.lang.ai.agent.assistant.EditAssistant;
import telbedor.lang.ai.agent.assistant.GenerateAssistant;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;

public class GenerateAgentTest {
	@TempDir
	Path home;
	
	@Test
	void generateAgentFillsFlaggedThingsAndSavesThem() throws Exception {
		AiTestWorld.init(home);
		AiTestWorld.write(home.resolve("_local/test/StoryAssistant.xml"), "<thing name=\"StoryAssistant\">"
				+ "<ChatTaskExecutor name=\"create\"><JsonThingChatTask name=\"scenes\" descriptors=\"telbedor.lang.ai.agent.chattasks.JsonThingChatTask\"/></ChatTaskExecutor>"
				+ "</thing>");
		// %s is the scene name: for "s1", the requirement becomes "Scenes:" followed by a fenced
		// json array with one object named s1.
		String node = "descriptors=\"telbedor.lang.MetaDescriptor3\" ai_needGenerate=\"true\" ai_promptRequirement=\"Scenes:&#10;```json&#10;[{&quot;name&quot;:&quot;%s&quot;}]&#10;```\"";
		// c3 is not flagged, so the run must leave it without children.
		AiTestWorld.write(home.resolve("_local/test/Story.xml"), "<thing name=\"Story\" descriptors=\"telbedor.lang.MetaDescriptor3\" ai_assistant=\"_local.test.StoryAssistant\" ai_promptSystem=\"You write stories.\">"
				+ "<Chapter name=\"c1\" " + String.format(node, "s1") + "/>"
				+ "<Chapter name=\"c2\" " + String.format(node, "s2") + "/>"
				+ "<Chapter name=\"c3\" descriptors=\"telbedor.lang.MetaDescriptor3\"/>"
				+ "</thing>");
		Thing story = World.getInstance().getThing("_local.test.Story");
		
		Agent agent = AgentManager.getAgent(story);
		// getAgent must return the same agent for the same thing.
		assertSame(agent, AgentManager.getAgent(story));
		// the role is asked for first
		agent.setAutoCreateRole(true);
		agent.execute();
		assertTrue(AiTestWorld.waitFor(() -> !agent.isExecuting()));
		assertTrue(agent.isSuccess(), String.valueOf(agent.getException()));
		assertTrue(agent.getRole().startsWith("You said: You write stories."));
		
		assertEquals("s1", story.getThing("c1").getChildAt(0).getMetadata().getName());
		assertEquals("s2", story.getThing("c2").getChildAt(0).getMetadata().getName());
		assertTrue(story.getThing("c3").getChilds().isEmpty());
		assertFalse(agent.isNeedGenerate());
		String saved = Files.readString(home.resolve("_local/test/Story.xml"));
		// The file on disk must hold both generated names, not just the objects in memory.
		assertTrue(saved.contains("\"s1\"") && saved.contains("\"s2\""), saved);
		
		// reset forgets the role; a stopped run goes no further
		agent.clearContext();
		assertNull(agent.getRole());
		// c3 is flagged again so the next execute has work to do.
		story.getThing("c3").set("ai_needGenerate", "true");
		agent.execute();
		// stop right after execute must end the run at once. It must also stay ended after 500 ms,
		// with the role never requested again.
		agent.stop();
		assertFalse(agent.isExecuting());
		Thread.sleep(500);
		assertFalse(agent.isExecuting());
		assertNull(agent.getRole());
	}
	
	@Test
	void depthFirstAsksTheParentsConsistencyFirst() throws Exception {
		AiTestWorld.init(home);
		AiTestWorld.write(home.resolve("_local/test/Assistant.xml"), "<thing name=\"Assistant\">"
				+ "<ChatTaskExecutor name=\"create\"><JsonThingChatTask name=\"parts\" descriptors=\"telbedor.lang.ai.agent.chattasks.JsonThingChatTask\"/></ChatTaskExecutor>"
				+ "</thing>");
		AiTestWorld.write(home.resolve("_local/test/Book.xml"), "<thing name=\"Book\" descriptors=\"telbedor.lang.MetaDescriptor3\" ai_assistant=\"_local.test.Assistant\">"
				+ "<Part name=\"p1\" descriptors=\"telbedor.lang.MetaDescriptor3\" ai_needGenerate=\"true\" ai_promptRequirement=\"```json&#10;[{&quot;name&quot;:&quot;x&quot;}]&#10;```\"/>"
				+ "</thing>");
		Thing book = World.getInstance().getThing("_local.test.Book");
		
		Agent agent = AgentManager.getAgent(book);
		// In depth-first mode the parent's ai_consistency must be filled before p1's children are
		// made.
		agent.setMode(Agent.MODE_DEEP_FIRST);
		agent.execute();
		assertTrue(AiTestWorld.waitFor(() -> !agent.isExecuting()));
		assertTrue(agent.isSuccess(), String.valueOf(agent.getException()));
		assertNotNull(book.getStringBlankAsNull("ai_consistency"));
		assertEquals("x", book.getThing("p1").getChildAt(0).getMetadata().getName());
	}
	
	@Test
	void editReplyInAFenceIsMergedAndSaved() throws Exception {
		AiTestWorld.init(home);
		Thing plan = new Thing("telbedor.lang.MetaDescriptor3");
		plan.set("name", "Plan");
		// the stand-in answers with the first fenced block of the prompt, here the overall requirement
		plan.set("ai_promptRequirement", "```xml\n<thing name=\"Plan\"><thing name=\"a\" ai_operate=\"edit\" ai_editRequirement=\"shorter\"/>"
				+ "<thing name=\"gone\" ai_operate=\"delete\"/><thing name=\"n\" ai_operate=\"new\"/></thing>\n```");
		for(String name : new String[] {"a", "gone"}) {
			Thing child = new Thing("telbedor.lang.MetaDescriptor3");
			child.set("name", name);
			plan.addChild(child);
		}
		plan.saveAs("_local", "_local.test.Plan");
		Agent agent = AgentManager.getAgent(plan);
		
		// The EditAssistant uses the agent's own context, and its request is sent through the
		// agent with null as the third argument.
		EditAssistant edit = new EditAssistant(agent, plan, agent.getActionContext());
		edit.setEditThing(plan);
		agent.request(edit, edit.createChatRequest("edit a"), null);
		Path saved = home.resolve("_local/test/Plan.xml");
		// The wait ends once the saved file has the new child n.
		assertTrue(AiTestWorld.waitFor(() -> saved(saved, "name=\"n\"")));
		assertFalse(saved(saved, "name=\"gone\""));
		// With gone removed, n must end up second after a.
		assertEquals("n", plan.getChildAt(1).getMetadata().getName());
		// Attributes from the reply must be merged onto the existing child a.
		assertEquals("shorter", plan.getThing("a").getString("ai_editRequirement"));
	}
	
	@Test
	void generateAndPromptRepliesBecomeTheContent() throws Exception {
		AiTestWorld.init(home);
		AiTestWorld.write(home.resolve("_local/test/DocAssistant.xml"), "<thing name=\"DocAssistant\">"
				+ "<PromptAssistant name=\"parts\" descriptors=\"telbedor.lang.ai.agent.PromptAssistant\" thingName=\"Part\"/></thing>");
		AiTestWorld.write(home.resolve("_local/test/Doc.xml"), "<thing name=\"Doc\" descriptors=\"telbedor.lang.MetaDescriptor3\" ai_assistant=\"_local.test.DocAssistant\">"
				+ "<Part name=\"p1\" descriptors=\"telbedor.lang.MetaDescriptor3\"/><Part name=\"p2\" descriptors=\"telbedor.lang.MetaDescriptor3\"/></thing>");
		Thing doc = World.getInstance().getThing("_local.test.Doc");
		AbstractAgent agent = (AbstractAgent) AgentManager.getAgent(doc);
		
		// Index 0 is a GenerateAssistant made here, and index 1 is the agent's PromptAssistant for
		// Part; each handles the part at its own index.
		AbstractChatAssistant[] assistants = {new GenerateAssistant(agent, doc, agent.getActionContext()), agent.getPromptAssistant("Part")};
		for(int i=0; i<2; i++) {
			Thing part = doc.getChildAt(i);
			assistants[i].setEditThing(part);
			ChatRequest request = new ChatRequest();
			request.addMessage(ChatMessage.newUserMessage("Write " + part.getMetadata().getName()));
			// The assistant is set as the request's source as well as being passed to request.
			request.setSource(assistants[i]);
			agent.request(assistants[i], request, null);
			// saved, and the agent goes on: ai_execute clears the flag
			String reply = "You said: Write p" + (i + 1);
			// The part counts as done only when its flag reads "false" and Doc.xml holds the
			// reply.
			assertTrue(AiTestWorld.waitFor(() -> "false".equals(part.getString("ai_needGenerate")) && saved(home.resolve("_local/test/Doc.xml"), reply)));
			assertEquals(reply, part.doAction("ai_getContent", agent.getActionContext()));
		}
	}
	
	/**
	 * Returns false when the file can't be read yet, so waitFor keeps polling instead of failing.
	 */
	static boolean saved(Path file, String text) {
		try {
			return Files.readString(file).contains(text);
		}catch(java.io.IOException e) {
			return false;
		}
	}
}
