/*
 * Builds a knowledge base from a ThingKnowledgeBase thing whose embeddings come from a local
 * AiService, then adds texts, searches them and removes one. It also checks the thing's XML file
 * after each change. The setup must run in order: start the service, init the world at the temp
 * home, point the Embeddings thing's url at the service port, and only then create the knowledge
 * base. Additions show up only after addText returns, so each one is followed by waitFor on the
 * knowledge count.
 */
package telbedor.ai.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import aiservice.AiService;
import telbedor.lang.ai.AiTestWorld;

/**
 * A knowledge base kept in a thing, with the embeddings of the AI service stand-in.
 */
public class KnowledgeBaseJobsTest {
	static final String APPLE = "The apple pie is baked with sweet apples and butter.";
	
	@Test
	void importSearchListAndRemove(@TempDir Path home) throws Exception {
		String services = "telbedor.ai.test.AiServiceThings/@Embeddings";
		int port = AiService.start(0);
		World.getInstance().init(home.toString());
		World.getInstance().getThing(services).put("url", "http://127.0.0.1:" + port + "/embeddings");
		Thing store = new Thing("telbedor.ai.kb.ThingKnowledgeBase");
		store.set("embeddingServiceName", services);
		// The limit is 60 characters, and APPLE is 52 characters, so it stays one piece.
		store.set("trunkSize", 60);
		// Saving under _local.test.Knowledge ties the store to _local/test/Knowledge.xml, which is
		// read again at the end.
		store.saveAs("_local", "_local.test.Knowledge");
		KnowledgeBase knowledgeBase = (KnowledgeBase) store.doAction("create", new ActionContext());
		
		knowledgeBase.addText(APPLE);
		assertTrue(AiTestWorld.waitFor(() -> knowledgeBase.getAllKnowledge().size() == 1));
		// longer than the trunk size: cut at the last newline within it
		knowledgeBase.addText("The car engine needs oil.\nA new spark plug fixes the car engine.");
		// The second text is 25 + 1 + 38 = 64 characters, which is over 60, so it is cut after
		// "oil." and the count goes from 1 to 3.
		assertTrue(AiTestWorld.waitFor(() -> knowledgeBase.getAllKnowledge().size() == 3));
		List<String> contents = knowledgeBase.getAllKnowledge().stream().map(Knowledge::getContent).collect(Collectors.toList());
		// The newline goes with the second piece, not the first.
		assertEquals(List.of(APPLE, "The car engine needs oil.", "\nA new spark plug fixes the car engine."), contents);
		
		// The limit is 2, so only the two best of the three pieces come back, and the apple text
		// must rank first.
		KnowledgeSearch search = new KnowledgeSearch(knowledgeBase, "how to bake an apple pie with apples", 2);
		search.start();
		assertTrue(AiTestWorld.waitFor(() -> search.getResultList() != null));
		assertEquals(2, search.getResultList().size());
		assertEquals(APPLE, search.getResultList().get(0).getKnowledge().getContent());
		assertTrue(search.getPrompt().contains(APPLE));
		
		Path file = home.resolve("_local/test/Knowledge.xml");
		assertTrue(Files.readString(file).contains("sweet apples"));
		// Removing the apple piece must also rewrite the saved XML, which is why the file no
		// longer holds its words.
		knowledgeBase.removeKnowledge(List.of(knowledgeBase.getAllKnowledge().get(0)));
		assertEquals(2, knowledgeBase.getAllKnowledge().size());
		assertFalse(Files.readString(file).contains("sweet apples"));
	}
}
