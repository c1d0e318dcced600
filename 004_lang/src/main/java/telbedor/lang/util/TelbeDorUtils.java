package telbedor.lang.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

public class TelbeDorUtils {
	/**
	 * The thing at targetPath; on first use it is made as a copy of the thing at sourcePath and
	 * saved in the thing manager (e.g. "_local"). Null if neither exists.
	 */
	public static synchronized Thing getThingIfNotExistsCopy(String targetPath, String thingManager, String sourcePath) {
		World world = World.getInstance();
		Thing thing = world.getThing(targetPath);
		if(thing == null) {
			Thing source = world.getThing(sourcePath);
			if(source == null) {
				return null;
			}
			
			thing = source.detach();
			thing.saveAs(thingManager, targetPath);
		}
		return thing;
	}
	
	/**
	 * The thing at targetPath; on first use it is made as a new thing of the descriptor and saved in
	 * the thing manager (e.g. "_local").
	 */
	public static synchronized Thing getThingIfNotExistsCreate(String targetPath, String thingManager, String descriptorPath) {
		Thing thing = World.getInstance().getThing(targetPath);
		if(thing == null) {
			thing = new Thing(descriptorPath);
			String name = targetPath.substring(targetPath.lastIndexOf('.') + 1);
			thing.put("name", name);
			thing.saveAs(thingManager, targetPath);
		}
		return thing;
	}
	
	/**
	 * The things registered to registThing under registType (attribute th_registThing holding
	 * "registType|registThing's path") whose name, label or description contains every keyword
	 * (any case). No registThing registers nothing.
	 */
	public static List<Thing> searchRegistThings(Thing registThing, String registType, List<String> keywords, ActionContext actionContext) {
		List<Thing> things = new ArrayList<Thing>();
		if(registThing == null) {
			return things;
		}
		
		for(Thing thing : World.getInstance().getRegistThings(registThing.getMetadata().getPath(), registType)) {
			String text = (thing.getMetadata().getName() + "\n" + thing.getMetadata().getLabel() + "\n" + thing.getMetadata().getDescription()).toLowerCase();
			boolean match = true;
			if(keywords != null) {
				for(String keyword : keywords) {
					if(!text.contains(keyword.toLowerCase())) {
						match = false;
						break;
					}
				}
			}
			if(match) {
				things.add(thing);
			}
		}
		return things;
	}
	
	/**
	 * The things as a tree by their paths: the part of a path after rootPath (the whole path if it
	 * does not start with it) is split at "." and "/@" into nodes; the thing sits at its last node.
	 * Nodes keep the order of the things.
	 */
	public static List<ThingGroup> getThingGroups(List<Thing> things, String rootPath) {
		List<ThingGroup> groups = new ArrayList<ThingGroup>();
		for(Thing thing : things) {
			String path = thing.getMetadata().getPath();
			if(rootPath != null && path.startsWith(rootPath) && path.length() > rootPath.length()) {
				path = path.substring(rootPath.length());
			}
			
			List<ThingGroup> level = groups;
			ThingGroup group = null;
			for(String name : path.split("/@|\\.")) {
				if(name.isEmpty()) {
					continue;
				}
				
				group = null;
				for(ThingGroup g : level) {
					if(g.name.equals(name)) {
						group = g;
						break;
					}
				}
				if(group == null) {
					group = new ThingGroup(name);
					level.add(group);
				}
				level = group.childs;
			}
			if(group != null) {
				group.thing = thing;
			}
		}
		return groups;
	}
	
	/**
	 * The attribute icon of the thing, else of its descriptor (and its descriptor's); null if none
	 * has one.
	 */
	public static String getThingIcon(Thing thing) {
		Set<Thing> seen = new HashSet<Thing>();
		for(Thing t = thing; t != null && seen.add(t); t = t.getDescriptor()) {
			String icon = t.getStringBlankAsNull("icon");
			if(icon != null) {
				return icon;
			}
		}
		return null;
	}
	
	/**
	 * A new map of the thing's path, name, label and description, and its icon if icon is true.
	 */
	public static Map<String, Object> getThingBasicInfoMap(Thing thing, boolean icon) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("path", thing.getMetadata().getPath());
		map.put("name", thing.getMetadata().getName());
		map.put("label", thing.getMetadata().getLabel());
		map.put("description", thing.getMetadata().getDescription());
		if(icon) {
			map.put("icon", getThingIcon(thing));
		}
		return map;
	}
}
