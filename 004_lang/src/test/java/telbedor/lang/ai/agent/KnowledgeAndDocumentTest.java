/*
 * Exercises a JSON knowledge base thing, an agent document thing, a role profile and an agent's
 * collected knowledge through their actions, saving each thing under a temporary world home.
 * Knowledge paths are dot-separated and matched regardless of case, while document paths are
 * slash-separated. Changes are checked both in the thing tree and in the saved XML file.
 */
package telbedor.lang.ai.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.ai.chat.ChatMessage;

public class KnowledgeAndDocumentTest {
	@TempDir
	Path home;
	
	/**
	 * The name is the last dot segment of the path, so "_local.test.KB" gives "KB". saveAs writes
	 * the thing into the _local store, which the test later reads back as _local/test/KB.xml.
	 */
	static Thing create(String descriptor, String path) {
		Thing thing = new Thing(descriptor);
		thing.set("name", path.substring(path.lastIndexOf('.') + 1));
		thing.saveAs("_local", path);
		return thing;
	}
	
	@Test
	void knowledgeAndDocumentEntriesAreAddedUpdatedAndRemoved() throws Exception {
		World.getInstance().init(home.toString());
		ActionContext ac = new ActionContext();
		
		Thing kb = create("telbedor.lang.ai.agent.JsonKnowledgeBase", "_local.test.KB");
		kb.doAction("addKnowledge", ac, "path", "rules.naming", "content", "camelCase");
		// "Rules" lands in the same group as "rules", so that group ends with two children, naming
		// and style.
		kb.doAction("addKnowledge", ac, "path", "Rules.style", "content", "tabs");
		kb.doAction("addKnowledge", ac, "path", "rules.naming.java", "content", "types in UpperCamelCase");
		Thing rules = kb.getThing("rules");
		assertTrue(rules.isThingByName("Group"));
		assertEquals(2, rules.getChilds().size());
		// a knowledge given a child turns into a group holding it
		assertTrue(rules.getThing("naming").isThingByName("Group"));
		// The earlier content moves into a child named like its new group, hence the path
		// naming/naming.
		assertEquals("camelCase", rules.getThing("naming/naming").getString("code"));
		
		// updateKnowledge returns TRUE for an existing path, matched here in a different case. It
		// returns FALSE for a path that does not exist.
		assertEquals(Boolean.TRUE, kb.doAction("updateKnowledge", ac, "path", "RULES.style", "content", "spaces"));
		assertEquals(Boolean.FALSE, kb.doAction("updateKnowledge", ac, "path", "rules.missing", "content", "x"));
		kb.doAction("removeKnowledge", ac, "path", "rules.naming");
		String saved = Files.readString(home.resolve("_local/test/KB.xml"));
		// The saved file holds the updated "spaces" and no longer contains the removed camelCase
		// content, so both changes were persisted.
		assertTrue(saved.contains("spaces") && !saved.contains("camelCase"), saved);
		assertTrue(((ChatMessage) kb.doAction("toChatMessage", ac)).getContent().contains("spaces"));
		
		Thing doc = create("telbedor.lang.ai.agent.AgentDocument", "_local.test.Docs");
		doc.doAction("updateAgentDocument", ac, "docPath", "plan/week/monday", "content", "rest");
		// A second update of the same path replaces its content instead of adding another
		// document.
		doc.doAction("updateAgentDocument", ac, "docPath", "plan/week/monday", "content", "work");
		doc.doAction("updateAgentDocument", ac, "docPath", "plan/week/tuesday", "content", "read");
		assertEquals("work", doc.doAction("getAgentDocument", ac, "docPath", "plan/week/monday"));
		assertTrue(doc.getThing("plan/week/tuesday").isThingByName("Document"));
		// A path that only partly exists, with plan present but month absent, gives null.
		assertNull(doc.doAction("getAgentDocument", ac, "docPath", "plan/month"));
		// Null content removes the document, so the next get returns null.
		doc.doAction("updateAgentDocument", ac, "docPath", "plan/week/monday", "content", null);
		assertNull(doc.doAction("getAgentDocument", ac, "docPath", "plan/week/monday"));
		
		// a role profile's knowledge reaches its prompt
		Thing role = create("telbedor.lang.ai.agent.JsonKnowledgeBase", "_local.test.Role");
		RoleProfile profile = new RoleProfile(role, ac);
		profile.addKnowledge("skills", "cooking");
		// appendKnowledge adds to the existing entry on a new line, as the "cooking\nbaking" check
		// shows.
		profile.appendKnowledge("skills", "baking");
		assertTrue(profile.getPrompt().toString().contains("cooking\nbaking"), profile.getPrompt().toString());
		
		// the knowledge of an agent: the knowledge bases of its edit thing and its requirement
		Thing work = create("telbedor.lang.MetaDescriptor3", "_local.test.Work");
		// Knowledge base paths are separated here by a comma and a newline. The missing
		// _local.test.Missing does not keep the others from being listed.
		work.set("ai_knowledgeBase", "_local.test.KB,_local.test.Missing\n_local.test.Role");
		work.set("requirement", "Cook a dinner.");
		Agent agent = AgentManager.getAgent(work);
		List<Map<String, Object>> items = agent.getAgentKnowledge().toMapList(true, null, ac);
		// Entry 1 is the root knowledge base entry whose description names the bases, and entry 2
		// carries the thing's requirement text.
		assertEquals(".agent/root_knowledgebase", items.get(1).get("path"));
		assertTrue(((String) items.get(1).get("description")).contains("_local.test.Role"));
		assertEquals("Cook a dinner.", items.get(2).get("description"));
	}
}
