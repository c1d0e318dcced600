package telbedor.lang.ai.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.AiTestWorld;

public class GenerateAgentTest {
	@TempDir
	Path home;
	
	@Test
	void generateAgentFillsFlaggedThingsAndSavesThem() throws Exception {
		AiTestWorld.init(home);
		AiTestWorld.write(home.resolve("_local/test/StoryAssistant.xml"), "<thing name=\"StoryAssistant\">"
				+ "<ChatTaskExecutor name=\"create\"><JsonThingChatTask name=\"scenes\" descriptors=\"telbedor.lang.ai.agent.chattasks.JsonThingChatTask\"/></ChatTaskExecutor>"
				+ "</thing>");
		String node = "descriptors=\"telbedor.lang.MetaDescriptor3\" ai_needGenerate=\"true\" ai_promptRequirement=\"Scenes:&#10;```json&#10;[{&quot;name&quot;:&quot;%s&quot;}]&#10;```\"";
		AiTestWorld.write(home.resolve("_local/test/Story.xml"), "<thing name=\"Story\" descriptors=\"telbedor.lang.MetaDescriptor3\" ai_assistant=\"_local.test.StoryAssistant\" ai_promptSystem=\"You write stories.\">"
				+ "<Chapter name=\"c1\" " + String.format(node, "s1") + "/>"
				+ "<Chapter name=\"c2\" " + String.format(node, "s2") + "/>"
				+ "<Chapter name=\"c3\" descriptors=\"telbedor.lang.MetaDescriptor3\"/>"
				+ "</thing>");
		Thing story = World.getInstance().getThing("_local.test.Story");
		
		Agent agent = AgentManager.getAgent(story);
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
		assertTrue(saved.contains("\"s1\"") && saved.contains("\"s2\""), saved);
		
		// reset forgets the role; a stopped run goes no further
		agent.clearContext();
		assertNull(agent.getRole());
		story.getThing("c3").set("ai_needGenerate", "true");
		agent.execute();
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
		agent.setMode(Agent.MODE_DEEP_FIRST);
		agent.execute();
		assertTrue(AiTestWorld.waitFor(() -> !agent.isExecuting()));
		assertTrue(agent.isSuccess(), String.valueOf(agent.getException()));
		assertNotNull(book.getStringBlankAsNull("ai_consistency"));
		assertEquals("x", book.getThing("p1").getChildAt(0).getMetadata().getName());
	}
}
