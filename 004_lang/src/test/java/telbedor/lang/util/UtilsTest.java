package telbedor.lang.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import com.fasterxml.jackson.core.type.TypeReference;

import freemarker.template.TemplateException;

class UtilsTest {
	public static class Part {
		public String type;
	}
	
	@Test
	void jsonParsesGenericallyAndIntoThings() throws Exception {
		Map<String, Object> map = JacksonFormator.parse("{\"a\":1,\"b\":[1,2]}", Map.class);
		assertEquals(Arrays.asList(1, 2), map.get("b"));
		// Properties the class lacks (as LLM replies have) are skipped.
		List<Part> parts = JacksonFormator.parse("[{\"type\":\"text\",\"cache\":true}]", new TypeReference<List<Part>>(){});
		assertEquals("text", parts.get(0).type);
		assertEquals("{\"a\":1}", JacksonFormator.formatObject(JacksonFormator.parse("{ \"a\" : 1 }", Map.class)));
		
		Thing descriptor = new Thing();
		descriptor.put("name", "ChatResponse");
		Thing thing = JacksonFormator.parseThing(JacksonFormator.parse(
				"{\"result\":\"hi\",\"usage\":{\"total_tokens\":5},\"choices\":[{\"index\":0},{\"index\":1}],\"tags\":[\"x\"]}", Map.class), descriptor, new ActionContext());
		assertEquals("hi", thing.getString("result"));
		assertEquals("5", thing.getThing("usage").getString("total_tokens"));
		assertEquals(2, thing.getChilds("choices").size());
		assertEquals(Arrays.asList("x"), thing.get("tags"));
	}
	
	@Test
	void templateReadsContextVariables() throws Exception {
		ActionContext ac = new ActionContext();
		ac.g().put("model", "m1");
		ac.g().put("width", 1024);
		ac.push().put("model", "m2");
		ac.put("hd", true);
		assertEquals("{\"model\":\"m2\",\"width\":1024,\"hd\":true}", UtilTemplate.processString(ac, "{\"model\":\"${model}\",\"width\":${width},\"hd\":${hd}}"));
		assertThrows(TemplateException.class, () -> UtilTemplate.processString(ac, "${missing}"));
	}
	
	@Test
	void dataConversions() {
		assertTrue(UtilData.isTrue("TRUE"));
		assertFalse(UtilData.isTrue(null));
		assertFalse(UtilData.isTrue("yes"));
		assertEquals(3, UtilData.getInt(" 3 ", 0));
		assertEquals(7, UtilData.getInt("", 7));
		assertEquals(2, UtilData.getInt(2.9, 0));
		assertEquals(0.5, UtilData.getDouble("0.5", 0));
		assertNull(UtilData.getString(null, null));
	}
	
	@Test
	void localCopiesSurviveReload(@TempDir Path home) throws Exception {
		World world = World.getInstance();
		world.init(home.toString());
		Thing copy = TelbeDorUtils.getThingIfNotExistsCopy("_local.test.Copy", "_local", "telbedor.lang.util.CopySource");
		assertTrue(new File(home.toFile(), "_local/test/Copy.xml").isFile());
		assertEquals("3", copy.getThing("wheel").getString("size"));
		copy.put("color", "blue");
		SaveThingUtils.save(copy);
		assertTrue(SaveThingUtils.getLastSaveTime(copy) > 0);
		Thing created = TelbeDorUtils.getThingIfNotExistsCreate("_local.test.Created", "_local", "telbedor.lang.util.CopySource");
		created.put("color", "green");
		SaveThingUtils.saveThing(created, 10);
		SaveThingUtils.saveThing(created, 10);
		for(int i = 0; i < 200 && SaveThingUtils.getLastSaveTime(created) == 0; i++) {
			Thread.sleep(10);
		}
		
		world.init(home.toString());
		Thing reloaded = TelbeDorUtils.getThingIfNotExistsCopy("_local.test.Copy", "_local", "telbedor.lang.util.CopySource");
		assertNotSame(copy, reloaded);
		assertEquals("blue", reloaded.getString("color"));
		assertEquals("red", world.getThing("telbedor.lang.util.CopySource").getString("color"));
		Thing recreated = TelbeDorUtils.getThingIfNotExistsCreate("_local.test.Created", "_local", "telbedor.lang.util.CopySource");
		assertEquals("green", recreated.getString("color"));
		assertEquals("icons/source.png", TelbeDorUtils.getThingIcon(recreated));
	}
	
	@Test
	void registryAndGroups() {
		World world = World.getInstance();
		Thing index = world.getThing("telbedor.lang.util.CopySource");
		ActionContext ac = new ActionContext();
		assertEquals(1, TelbeDorUtils.searchRegistThings(index, "child", null, ac).size());
		assertEquals(1, TelbeDorUtils.searchRegistThings(index, "child", Arrays.asList("ALPHA"), ac).size());
		assertEquals(0, TelbeDorUtils.searchRegistThings(index, "child", Arrays.asList("alpha", "beta"), ac).size());
		assertTrue(TelbeDorUtils.searchRegistThings(null, "child", null, ac).isEmpty());
		
		Thing stage = new Thing();
		stage.put("name", "Stage");
		for(String name : new String[] {"b", "a"}) {
			Thing scene = new Thing();
			scene.put("name", name);
			stage.addChild(scene);
		}
		List<ThingGroup> groups = TelbeDorUtils.getThingGroups(Arrays.asList(stage.getChilds().get(0), stage.getChilds().get(1), world.getThing("telbedor.lang.util.Registered")), "Stage");
		assertEquals(3, groups.size());
		assertSame(stage.getChilds().get(0), groups.get(0).getThing());
		assertSame(stage.getChilds().get(1), groups.get(1).getThing());
		assertNull(groups.get(2).getThing());
		assertEquals("Registered", groups.get(2).getChilds().get(0).getChilds().get(0).getChilds().get(0).getThing().getMetadata().getName());
	}
}
