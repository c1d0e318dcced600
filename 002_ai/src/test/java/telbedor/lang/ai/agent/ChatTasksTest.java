/*
 * Runs the chat tasks of ChatTaskExecutor things against a world whose default chat service is the
 * local AiService. task builds one task's XML and can add a Prompt whose text ends in a fenced
 * text block holding the wanted reply; the assertions expect each task to receive that block's
 * content as its answer. The first test runs a ProxyAgent over a Work thing and checks each task's
 * effect. The second calls a SelectedContentMessages and a JsonListThingChatTask directly with a
 * hand-built ActionContext.
 */
package telbedor.lang.ai.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.AiTestWorld;
import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;

public class ChatTasksTest {
	/**
	 * This is the descriptor package of the tasks; task appends the kind to it.
	 */
	static final String TASKS = "telbedor.lang.ai.agent.chattasks.";
	
	@TempDir
	Path home;
	
	/**
	 * For example, task("NoopChatTask", "noop", "", null) gives an empty NoopChatTask element
	 * whose descriptors is this package plus NoopChatTask. A non-null reply has its double quotes
	 * turned into &quot;, so JSON fits inside the attribute, and the &#10; entities are the
	 * newlines around the fence.
	 */
	static String task(String kind, String name, String attributes, String reply) {
		return "<" + kind + " name=\"" + name + "\" descriptors=\"" + TASKS + kind + "\" " + attributes + ">"
				+ (reply == null ? "" : "<Prompt name=\"p\" descriptors=\"telbedor.lang.ai.agent.prompts.Prompt\" prompt=\"Answer:&#10;```text&#10;"
						+ reply.replace("\"", "&quot;") + "&#10;```\"/>")
				+ "</" + kind + ">";
	}
	
	@Test
	void eachChatTaskAppliesItsReply() throws Exception {
		AiTestWorld.init(home);
		// The "tasks" executor holds the tasks under test, and "create" holds the executor that
		// the list check expects to generate new things. "shared" is the task the proxy points to.
		// The string replace gives the json task SelectedContentMessages as a second descriptor,
		// so the selected content is sent with its prompt.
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
		// Target is the thing the ProxyAgentChatTask feeds, through the thing attribute of Work.
		AiTestWorld.write(home.resolve("_local/test/Target.xml"), "<thing name=\"Target\" descriptors=\"telbedor.lang.MetaDescriptor3\" ai_assistant=\"_local.test.Assistant\"/>");
		// Work asks for generation of type "tasks". Its child "old" exists so that the list task's
		// delete action has something to mark.
		AiTestWorld.write(home.resolve("_local/test/Work.xml"), "<ProxyAgent name=\"Work\" descriptors=\"telbedor.lang.ai.agent.ProxyAgent\" ai_assistant=\"_local.test.Assistant\""
				+ " ai_needGenerate=\"true\" ai_generateType=\"tasks\" ai_promptRequirement=\"Do the tasks.\" thing=\"_local.test.Target\">"
				+ "<thing name=\"old\" label=\"Old\" descriptors=\"telbedor.lang.MetaDescriptor3\"/></ProxyAgent>");
		Thing work = World.getInstance().getThing("_local.test.Work");
		
		Agent agent = AgentManager.getAgent(work);
		List<Thing> selected = new ArrayList<>();
		// This selector is backed by a plain list, so what the select task picks can be compared
		// at the end.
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
		// Every chat start is recorded, so the selected-content message can be found among the
		// requests afterwards.
		agent.addListener(new AgentManager.ManagerAgentListener(new AgentManager.AgentEntry(work, agent)) {
			public void onChatStart(Agent agent, Thing thing, ChatRequest request) { requests.add(request); }
		});
		agent.execute();
		// The run is over only when the agent is not executing and no longer needs generation. The
		// failure message shows the agent's exception.
		assertTrue(AiTestWorld.waitFor(() -> !agent.isExecuting() && !agent.isNeedGenerate()));
		assertTrue(agent.isSuccess(), String.valueOf(agent.getException()));
		
		// process: the command ran in the directory and its output went to the agent
		assertEquals("processed", Files.readString(home.resolve("process.txt")).trim());
		// The process output must become the agent's system message.
		assertEquals("processed", agent.getChatContext().getSystemMessage().getContent().trim());
		// list: a/b made and generated (by the create executor), old marked deleted
		Thing b = work.getThing("a/b");
		assertEquals("make b", b.getString("ai_promptRequirement"));
		assertEquals("false", b.getString("ai_needGenerate"));
		assertEquals("true", work.getThing("old").getString("th_deprecated"));
		// A deleted thing keeps its node but is marked deprecated, and its label gains this
		// prefix.
		assertEquals("删除-Old", work.getThing("old").getMetadata().getLabel());
		// select, then the selected thing's content goes before the json task's prompt
		assertEquals(List.of(b), selected);
		// The selected thing's content must appear as a message that starts with its path, before
		// the json task's own prompt.
		assertTrue(requests.stream().anyMatch(r -> r.getMessages().stream().anyMatch(m -> m.getContent().startsWith("好的，以上是path=a/b"))));
		// json and proxy
		assertNotNull(work.getThing("fromJson"));
		assertNotNull(work.getThing("fromProxy"));
		// proxy agent: the target thing was fed the requirement
		assertEquals("Do the tasks.", World.getInstance().getThing("_local.test.Target").getString("ai_promptRequirement"));
		// Work must have been saved after the proxy added fromProxy.
		assertTrue(Files.readString(home.resolve("_local/test/Work.xml")).contains("fromProxy"));
	}
	
	/** The keep list of the reset test: the edit thing's attribute keep, read from the task's context. */
	public static List<String> keepThings(ActionContext actionContext) {
		Thing editThing = (Thing) actionContext.getObject("editThing");
		return editThing == null ? null : List.of(editThing.getString("keep"));
	}
	
	@Test
	void selectedContentsStayPairedAndResetKeepsByContext() throws Exception {
		AiTestWorld.init(home);
		// SelectedContentMessages reads the "text" attribute. The list task has reset on, and its
		// getKeepThings action is bound to keepThings above.
		AiTestWorld.write(home.resolve("_local/test/Tasks.xml"), "<thing name=\"Tasks\">"
				+ "<SelectedContentMessages name=\"contents\" descriptors=\"" + TASKS + "SelectedContentMessages\" contentAttribute=\"text\"/>"
				+ "<JsonListThingChatTask name=\"list\" descriptors=\"" + TASKS + "JsonListThingChatTask\" reset=\"true\"><actions name=\"actions\">"
				+ "<JavaAction name=\"getKeepThings\" className=\"" + ChatTasksTest.class.getName() + "\" methodName=\"keepThings\"/></actions></JsonListThingChatTask>"
				+ "</thing>");
		AiTestWorld.write(home.resolve("_local/test/Edit.xml"), "<thing name=\"Edit\" keep=\"Keep\">"
				+ "<Keep name=\"a\" text=\"A\"/><Keep name=\"b\" text=\"B\"/><Drop name=\"d\"/></thing>");
		Thing tasks = World.getInstance().getThing("_local.test.Tasks");
		Thing edit = World.getInstance().getThing("_local.test.Edit");
		
		// selected contents: a changed since the last run, b did not; each content keeps its label after it
		AbstractAgent agent = (AbstractAgent) AgentManager.getAgent(edit);
		// Only a and b are selected; d is left out.
		List<Thing> selected = new ArrayList<>(edit.getChilds().subList(0, 2));
		agent.setAgentThingSelector(new AgentThingSelector() {
			public List<Thing> getSelectThings() { return selected; }
			public void addSelectThings(List<Thing> things) {}
			public void clearSelection() {}
			public void addSelectThing(Thing thing) {}
			public void removeSelectThing(Thing thing) {}
			public boolean isDisposed() { return false; }
			public void updateItem(Thing thing) {}
		});
		ActionContext actionContext = new ActionContext();
		actionContext.put("agent", agent);
		List<ChatMessage> first = (List<ChatMessage>) tasks.getThing("contents").doAction("getMessages", actionContext);
		// The first run's messages become the agent's last messages, so the next call can tell
		// which contents changed.
		agent.lastChatMessages = first;
		edit.getThing("a").set("text", "A2");
		List<String> second = new ArrayList<>();
		for(ChatMessage message : (List<ChatMessage>) tasks.getThing("contents").doAction("getMessages", actionContext)) {
			second.add(message.getContent());
		}
		// The first run gave [A, label of a, B, label of b], with each label right after its
		// content. After a changes, the unchanged b comes first and the changed a comes second,
		// each still followed by the label taken from the first run at index 3 and index 1.
		assertEquals(List.of("B", first.get(3).getContent(), "A2", first.get(1).getContent()), second);
		
		// reset: the keep list is read with the task's context, so the kept children stay
		actionContext.put("editThing", edit);
		// The reply "[]" with reset on removes every child the keep list does not cover, so only a
		// and b, the selected list, must remain.
		actionContext.put("content", "[]");
		tasks.getThing("list").doAction("update", actionContext);
		assertEquals(selected, edit.getChilds());
	}
}
