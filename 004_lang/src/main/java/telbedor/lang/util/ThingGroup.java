package telbedor.lang.util;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.Thing;

/**
 * A node of a tree of things made by TelbeDorUtils.getThingGroups: one segment of a thing path,
 * holding the thing of that path (null for a node that only groups others) and the nodes below it.
 */
public class ThingGroup {
	String name;
	Thing thing;
	List<ThingGroup> childs = new ArrayList<ThingGroup>();
	
	ThingGroup(String name) {
		this.name = name;
	}
	
	public Thing getThing() {
		return thing;
	}
	
	public List<ThingGroup> getChilds() {
		return childs;
	}
}
