/*
 * Checks that a JSONStringObject thing parses its json attribute, surrounding spaces included,
 * into a map, list, string or number through toJsonMapData. It also checks that
 * getJsonAttributeName gives the thing's name.
 */
package telbedor.lang.api.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class JSONStringObjectTest {

	@Test
	public void jsonThingGivesItsDataAndName() {
		Thing json = new Thing("telbedor.lang.api.json.JSONStringObject");
		json.set("name", "profile");
		json.set("json", " {\"age\": 3, \"tags\": [\"a\"]} ");
		ActionContext actionContext = new ActionContext();
		// Whole numbers come back as Integer and arrays as lists, which Map.of and List.of
		// equality requires.
		assertEquals(Map.of("age", 3, "tags", List.of("a")), json.doAction("toJsonMapData", actionContext));
		assertEquals("profile", json.doAction("getJsonAttributeName", actionContext, "thing", json));

		json.set("json", "[1, 2]");
		assertEquals(List.of(1, 2), json.doAction("toJsonMapData", actionContext));
		json.set("json", "\"hi\"");
		assertEquals("hi", json.doAction("toJsonMapData", actionContext));
		json.set("json", "2.5");
		assertEquals(2.5, json.doAction("toJsonMapData", actionContext));
	}
}
