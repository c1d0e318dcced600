package telbedor.lang.ai.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.AiTestWorld;
import telbedor.lang.ai.chat.ChatRequest;

public class ChatTasksTest {
	static final String TASKS = "telbedor.lang.ai.agent.chattasks.";
	
	@TempDir
	Path home;
	
	static String task(String kind, String name, String attributes, String reply) {
		return "<" + kind + " name=\"" + name + "\" descriptors=\"" + TASKS + kind + "\" " + attributes + ">"
				+ (reply == null ? "" : "<Prompt name=\"p\" descriptors=\"telbedor.lang.ai.agent.prompts.Prompt\" prompt=\"Answer:&#10;```text&#10;"
						+ reply.replace("\"", "&quot;") + "&#10;```\"/>")
				+ "</" + kind + ">";
	}
	
	@Test
	void eachChatTaskAppliesItsReply() throws Exception {
		AiTestWorld.init(home);
		AiTestWorld.write(home.resolve("_local/test/Assistant.xml"), "<thing name=\"Assistant\">"
				+ "<ChatTaskExecutor name=\"tasks\">"
				+ task("NoopChatTask", "noop", "", null)
				+ task("ProcessChatTask", "process", "directory=\"" + home + "\"", "echo processed | tee process.txt")
				+ task("JsonListThingChatTask", "list", "", "[{\"path\":\"a/b\",\"requirement\":\"make b\"},{\"path\":\"old\",\"action\":\"delete\"}]")
				+ task("SelectThingChatTask", "select", "clearSelection=\"true\"", "[{\"path\":\"a/b\"}]")
				+ task("JsonThingChatTask", "json", "contentAttribute=\"ai_promptRequirement\"", "[{\"name\":\"fromJson\"}]")
						.replace(TASKS + "JsonThingChatTask\"", TASKS + "JsonThingChatTask," + TASKS + "SelectedContentMessages\"")
				+ "<ProxyChatTask name=\"proxy\" descriptors=\"" + TASKS + "ProxyChatTask\" chatTask=\"_local.test.Assistant/@shared\"/>"
				+ task("ProxyAgentChatTask", "feed", "", "fed")
				+ "</ChatTaskExecutor>"
				+ "<ChatTaskExecutor name=\"create\">" + task("NoopChatTask", "noop", "", null) + "</ChatTaskExecutor>"
				+ task("JsonThingChatTask", "shared", "", "[{\"name\":\"fromProxy\"}]")
				+ "</thing>");
		AiTestWorld.write(home.resolve("_local/test/Target.xml"), "<thing name=\"Target\" descriptors=\"telbedor.lang.MetaDescriptor3\" ai_assistant=\"_local.test.Assistant\"/>");
		AiTestWorld.write(home.resolve("_local/test/Work.xml"), "<ProxyAgent name=\"Work\" descriptors=\"telbedor.lang.ai.agent.ProxyAgent\" ai_assistant=\"_local.test.Assistant\""
				+ " ai_needGenerate=\"true\" ai_generateType=\"tasks\" ai_promptRequirement=\"Do the tasks.\" thing=\"_local.test.Target\">"
				+ "<thing name=\"old\" label=\"Old\" descriptors=\"telbedor.lang.MetaDescriptor3\"/></ProxyAgent>");
		Thing work = World.getInstance().getThing("_local.test.Work");
		
		Agent agent = AgentManager.getAgent(work);
		List<Thing> selected = new ArrayList<>();
		agent.setAgentThingSelector(new AgentThingSelector() {
			public List<Thing> getSelectThings() { return selected; }
			public void addSelectThings(List<Thing> things) { selected.addAll(things); }
			public void clearSelection() { selected.clear(); }
			public void addSelectThing(Thing thing) { selected.add(thing); }
			public void removeSelectThing(Thing thing) { selected.remove(thing); }
			public boolean isDisposed() { return false; }
			public void updateItem(Thing thing) {}
		});
		List<ChatRequest> requests = new ArrayList<>();
		agent.addListener(new AgentManager.ManagerAgentListener(new AgentManager.AgentEntry(work, agent)) {
			public void onChatStart(Agent agent, Thing thing, ChatRequest request) { requests.add(request); }
		});
		agent.execute();
		assertTrue(AiTestWorld.waitFor(() -> !agent.isExecuting() && !agent.isNeedGenerate()));
		assertTrue(agent.isSuccess(), String.valueOf(agent.getException()));
		
		// process: the command ran in the directory and its output went to the agent
		assertEquals("processed", Files.readString(home.resolve("process.txt")).trim());
		assertEquals("processed", agent.getChatContext().getSystemMessage().getContent().trim());
		// list: a/b made and generated (by the create executor), old marked deleted
		Thing b = work.getThing("a/b");
		assertEquals("make b", b.getString("ai_promptRequirement"));
		assertEquals("false", b.getString("ai_needGenerate"));
		assertEquals("true", work.getThing("old").getString("th_deprecated"));
		assertEquals("删除-Old", work.getThing("old").getMetadata().getLabel());
		// select, then the selected thing's content goes before the json task's prompt
		assertEquals(List.of(b), selected);
		assertTrue(requests.stream().anyMatch(r -> r.getMessages().stream().anyMatch(m -> m.getContent().startsWith("好的，以上是path=a/b"))));
		// json and proxy
		assertNotNull(work.getThing("fromJson"));
		assertNotNull(work.getThing("fromProxy"));
		// proxy agent: the target thing was fed the requirement
		assertEquals("Do the tasks.", World.getInstance().getThing("_local.test.Target").getString("ai_promptRequirement"));
		assertTrue(Files.readString(home.resolve("_local/test/Work.xml")).contains("fromProxy"));
	}
}
