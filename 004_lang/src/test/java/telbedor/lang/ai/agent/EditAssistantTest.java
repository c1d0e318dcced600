/*
 * Checks that an XML edit reply is merged into an existing thing tree according to each child's
 * ai_operate value. Edited children keep their old attributes and gain the edit requirement, new
 * children are inserted where they appear, deleted children vanish, and unmarked children stay. It
 * then checks the chat request built for an edited child.
 */
package telbedor.lang.ai.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.agent.assistant.EditAssistant;

public class EditAssistantTest {
	@TempDir
	Path home;
	
	@Test
	void editReplyIsMergedByItsOperations() throws Exception {
		World.getInstance().init(home.toString());
		Thing root = new Thing("telbedor.lang.MetaDescriptor3");
		root.set("name", "Root");
		root.saveAs("_local", "_local.test.Root");
		for(String name : new String[] {"a", "b", "gone"}) {
			Thing child = new Thing("telbedor.lang.MetaDescriptor3");
			child.set("name", name);
			child.set("ai_promptRequirement", "first " + name);
			root.addChild(child);
		}
		Agent agent = AgentManager.getAgent(root);
		
		new EditAssistant(agent, root, agent.getActionContext()).doUpdate("<thing name=\"Root\">"
				+ "<thing name=\"a\" ai_operate=\"edit\" ai_generateType=\"edit\" ai_editRequirement=\"shorter\"/>"
				+ "<thing name=\"new1\" ai_operate=\"new\" ai_promptRequirement=\"after a\"/>"
				+ "<thing name=\"b\"/><thing name=\"gone\" ai_operate=\"delete\"/>"
				+ "<thing name=\"new2\" ai_operate=\"new\"/></thing>");
		
		StringBuilder names = new StringBuilder();
		for(Thing child : root.getChilds()) {
			names.append(child.getMetadata().getName()).append(' ');
		}
		// "gone" is removed by its delete operation, and new1 and new2 take the positions they
		// hold in the reply. The order therefore follows the reply minus the deletion.
		assertEquals("a new1 b new2", names.toString().trim());
		Thing a = root.getThing("a");
		assertEquals("shorter", a.getString("ai_editRequirement"));
		assertEquals("first a", a.getString("ai_promptRequirement"));
		// The original prompt requirement survives the edit, and the edited child is flagged to be
		// generated again.
		assertEquals("true", a.getString("ai_needGenerate"));
		
		// a thing of MetaDescriptor3 with no system prompt falls back to MetaDescriptor3Actions
		assertTrue(new EditAssistant(agent, a, agent.getActionContext()).createChatRequest("x").getMessages().get(0).getContent().contains("# 修改需求"));
	}
}
