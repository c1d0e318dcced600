// Stand-in for the engine, written from the project's callers: only the members they call.
package org.xmeta;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thing: a type name, attributes (strings as read from XML; set/put may store any object) and
 * child things. `descriptors` and `extends` hold comma-separated thing paths.
 */
public class Thing {
	String thingName = "thing";
	final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	final List<Thing> children = new CopyOnWriteArrayList<Thing>();
	volatile Thing parent;
	final ThingMetadata metadata = new ThingMetadata(this);
	final Map<String, Object> data = new ConcurrentHashMap<String, Object>();
	/** Counts the saves of a root thing. */
	volatile long version;

	public Thing() {
	}

	/** An unsaved thing of the descriptor; its type name is the descriptor's name. */
	public Thing(String descriptorPath) {
		if (descriptorPath != null && !descriptorPath.isEmpty()) {
			attributes.put("descriptors", descriptorPath);
			Thing descriptor = World.getInstance().getThing(descriptorPath);
			if (descriptor != null) {
				thingName = descriptor.getMetadata().getName();
			} else {
				int index = Math.max(descriptorPath.lastIndexOf('.'), descriptorPath.lastIndexOf('@'));
				thingName = descriptorPath.substring(index + 1);
			}
		}
	}

	public Thing(Thing descriptor) {
		if (descriptor != null) {
			attributes.put("descriptors", descriptor.getMetadata().getPath());
			thingName = descriptor.getMetadata().getName();
		}
	}

	public ThingMetadata getMetadata() {
		return metadata;
	}

	/** The type name (the element tag in a thing file). */
	public String getThingName() {
		return thingName;
	}

	// ---------------------------------------------------------------- attributes

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public Object get(String name) {
		return attributes.get(name);
	}

	public void set(String name, Object value) {
		attributes.put(name, value);
	}

	public void put(String name, Object value) {
		attributes.put(name, value);
	}

	/** True when the attribute is set and not an empty string. */
	public boolean valueExists(String name) {
		Object value = attributes.get(name);
		return value != null && !"".equals(value);
	}

	public String getString(String name) {
		Object value = attributes.get(name);
		if (value == null || value instanceof String) {
			return (String) value;
		}
		return value instanceof Thing ? ((Thing) value).getMetadata().getPath() : String.valueOf(value);
	}

	public String getString(String name, String defaultValue) {
		String value = getString(name);
		return value != null ? value : defaultValue;
	}

	/** Null for a missing or blank (whitespace only) value. */
	public String getStringBlankAsNull(String name) {
		String value = getString(name);
		return value == null || value.trim().isEmpty() ? null : value;
	}

	public boolean getBoolean(String name) {
		Boolean value = toBoolean(attributes.get(name));
		return value != null && value;
	}

	public int getInt(String name, int defaultValue) {
		Number value = toNumber(attributes.get(name));
		return value != null ? value.intValue() : defaultValue;
	}

	public float getFloat(String name, float defaultValue) {
		Number value = toNumber(attributes.get(name));
		return value != null ? value.floatValue() : defaultValue;
	}

	/** Boolean, or "true"/"false" text; null for anything else. */
	static Boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value == null) {
			return null;
		}
		String text = String.valueOf(value).trim();
		if (text.equalsIgnoreCase("true")) {
			return Boolean.TRUE;
		}
		return text.equalsIgnoreCase("false") ? Boolean.FALSE : null;
	}

	/** A Number, or number text; null for blank or unparsable values. */
	static Number toNumber(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value == null) {
			return null;
		}
		String text = String.valueOf(value).trim();
		if (text.isEmpty()) {
			return null;
		}
		try {
			return Long.valueOf(text);
		} catch (NumberFormatException e) {
			try {
				return Double.valueOf(text);
			} catch (NumberFormatException e2) {
				return null;
			}
		}
	}

	// ---------------------------------------------------------------- runtime data (not saved)

	public Object getData(String key) {
		return data.get(key);
	}

	public void setData(String key, Object value) {
		if (value == null) {
			data.remove(key);
		} else {
			data.put(key, value);
		}
	}

	// ---------------------------------------------------------------- tree

	public Thing getParent() {
		return parent;
	}

	public Thing getRoot() {
		Thing thing = this;
		while (thing.parent != null) {
			thing = thing.parent;
		}
		return thing;
	}

	/** The live list of children. */
	public List<Thing> getChilds() {
		return children;
	}

	/** The children that are things of the given type name or descriptor (see isThingByName). */
	public List<Thing> getChilds(String thingName) {
		List<Thing> list = new ArrayList<Thing>();
		for (Thing child : children) {
			if (child.isThingByName(thingName)) {
				list.add(child);
			}
		}
		return list;
	}

	public Thing getChildAt(int index) {
		return children.get(index);
	}

	public void addChild(Thing child) {
		child.parent = this;
		children.add(child);
	}

	public void addChild(Thing child, int index) {
		child.parent = this;
		children.add(Math.max(0, Math.min(index, children.size())), child);
	}

	public void removeChild(Thing child) {
		if (children.remove(child)) {
			child.parent = null;
		}
	}

	/**
	 * A child by path: segments separated by "/", each "name" (child by name, else by type name) or
	 * "Type@index" (the index-th child of that type name, else of that name); a leading "@" is
	 * dropped ("@a/@b").
	 */
	public Thing getThing(String path) {
		if (path == null) {
			return null;
		}
		Thing current = this;
		for (String segment : path.split("/")) {
			if (segment.startsWith("@")) {
				segment = segment.substring(1);
			}
			if (segment.isEmpty()) {
				continue;
			}
			current = current.findChild(segment);
			if (current == null) {
				return null;
			}
		}
		return current;
	}

	Thing findChild(String segment) {
		int at = segment.lastIndexOf('@');
		if (at > 0) {
			try {
				int index = Integer.parseInt(segment.substring(at + 1));
				String name = segment.substring(0, at);
				Thing child = nthChild(name, index, true);
				return child != null ? child : nthChild(name, index, false);
			} catch (NumberFormatException e) {
				// not an index: the whole segment is a name
			}
		}
		Thing child = nthChild(segment, 0, false);
		return child != null ? child : nthChild(segment, 0, true);
	}

	Thing nthChild(String name, int index, boolean byType) {
		int count = 0;
		for (Thing child : children) {
			String value = byType ? child.thingName : child.getMetadata().getName();
			if (name.equals(value) && count++ == index) {
				return child;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- descriptors

	static List<Thing> things(String paths) {
		List<Thing> list = new ArrayList<Thing>();
		if (paths == null) {
			return list;
		}
		for (String path : paths.split(",")) {
			path = path.trim();
			if (!path.isEmpty()) {
				Thing thing = World.getInstance().getThing(path);
				if (thing != null) {
					list.add(thing);
				}
			}
		}
		return list;
	}

	/**
	 * The things named in `descriptors`; a child without that attribute takes the children of its
	 * parent's descriptors whose name is its type name.
	 */
	List<Thing> getDescriptors() {
		String paths = getStringBlankAsNull("descriptors");
		if (paths != null || parent == null) {
			return things(paths);
		}
		List<Thing> list = new ArrayList<Thing>();
		for (Thing parentDescriptor : parent.getDescriptors()) {
			for (Thing child : parentDescriptor.children) {
				if (thingName.equals(child.getMetadata().getName())) {
					list.add(child);
				}
			}
		}
		return list;
	}

	/** The first descriptor, or null. */
	public Thing getDescriptor() {
		List<Thing> list = getDescriptors();
		return list.isEmpty() ? null : list.get(0);
	}

	List<Thing> getExtends() {
		return things(getStringBlankAsNull("extends"));
	}

	/** This thing's descriptors and what they extend, recursively, each once. */
	List<Thing> allDescriptors() {
		List<Thing> list = new ArrayList<Thing>();
		addDescriptors(this, list, new HashSet<Thing>());
		return list;
	}

	static void addDescriptors(Thing thing, List<Thing> list, Set<Thing> seen) {
		List<Thing> next = new ArrayList<Thing>(thing.getDescriptors());
		next.addAll(thing.getExtends());
		for (Thing d : next) {
			if (seen.add(d)) {
				list.add(d);
				addDescriptors(d, list, seen);
			}
		}
	}

	/**
	 * True when the type name is the given name, or a descriptor (or what it extends, recursively)
	 * has it as its name or full path.
	 */
	public boolean isThingByName(String name) {
		if (name == null) {
			return false;
		}
		if (name.equals(thingName)) {
			return true;
		}
		for (Thing d : allDescriptors()) {
			if (name.equals(d.getMetadata().getName()) || name.equals(d.getMetadata().getPath())) {
				return true;
			}
		}
		return false;
	}

	/** The children of all descriptors (the kinds of child this thing may have), actions excepted. */
	public List<Thing> getAllChildsDescriptors() {
		List<Thing> list = new ArrayList<Thing>();
		for (Thing d : allDescriptors()) {
			for (Thing child : d.children) {
				if (!child.isActions()) {
					list.add(child);
				}
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- copies, XML, saving

	/**
	 * A deep copy with no parent and no manager; a descriptor the original took from its parent is
	 * written into the copy's `descriptors`.
	 */
	public Thing detach() {
		Thing copy = new Thing();
		copy.thingName = thingName;
		synchronized (attributes) {
			copy.attributes.putAll(attributes);
		}
		if (getStringBlankAsNull("descriptors") == null && parent != null) {
			StringBuilder sb = new StringBuilder();
			for (Thing d : getDescriptors()) {
				sb.append(sb.length() > 0 ? "," : "").append(d.getMetadata().getPath());
			}
			if (sb.length() > 0) {
				copy.attributes.put("descriptors", sb.toString());
			}
		}
		for (Thing child : children) {
			Thing childCopy = child.detach();
			childCopy.parent = copy;
			copy.children.add(childCopy);
		}
		return copy;
	}

	/**
	 * Reads XML into this thing: the root element gives the type name and attributes (over the
	 * existing ones), its child elements replace the children.
	 */
	public void parseXML(String xml) throws Exception {
		Thing parsed = ThingXml.read(xml.getBytes(StandardCharsets.UTF_8));
		thingName = parsed.thingName;
		attributes.putAll(parsed.attributes);
		children.clear();
		for (Thing child : parsed.children) {
			child.parent = this;
			children.add(child);
		}
	}

	/** Writes the root thing to its manager's file; a thing never loaded or saved is not written. */
	public void save() {
		Thing root = getRoot();
		if (root.metadata.thingManager != null && root.metadata.path != null) {
			World.getInstance().save(root);
		}
	}

	/** Saves this thing as the root thing `path` of the named manager (e.g. "_local"). */
	public void saveAs(String thingManager, String path) {
		ThingManager manager = World.getInstance().getThingManager(thingManager);
		if (manager == null) {
			throw new ActionException("Thing manager not found: " + thingManager);
		}
		if (parent != null) {
			parent.removeChild(this);
		}
		metadata.path = path;
		metadata.thingManager = manager;
		World.getInstance().save(this);
	}

	// ---------------------------------------------------------------- actions

	/**
	 * The action thing called name: a child of an `actions` child of this thing, else of its
	 * descriptors (recursively), else of what it extends.
	 */
	Thing getActionThing(String name) {
		return findAction(this, name, new HashSet<Thing>());
	}

	/** An `actions` child: its type name or its name is "actions". */
	boolean isActions() {
		return "actions".equals(thingName) || "actions".equals(attributes.get("name"));
	}

	static Thing findAction(Thing thing, String name, Set<Thing> seen) {
		if (!seen.add(thing)) {
			return null;
		}
		for (Thing child : thing.children) {
			if (child.isActions()) {
				for (Thing action : child.children) {
					if (name.equals(action.getMetadata().getName())) {
						return action;
					}
				}
			}
		}
		for (Thing d : thing.getDescriptors()) {
			Thing action = findAction(d, name, seen);
			if (action != null) {
				return action;
			}
		}
		for (Thing e : thing.getExtends()) {
			Thing action = findAction(e, name, seen);
			if (action != null) {
				return action;
			}
		}
		return null;
	}

	public Object doAction(String name) {
		return doAction(name, new ActionContext(), (Map<String, Object>) null);
	}

	public Object doAction(String name, ActionContext actionContext) {
		return doAction(name, actionContext, (Map<String, Object>) null);
	}

	/** Params are name/value pairs. */
	public Object doAction(String name, ActionContext actionContext, Object... params) {
		return doAction(name, actionContext, Action.toMap(params));
	}

	/**
	 * Runs the action with a new scope holding `self` and the params; an action no one defines
	 * gives null.
	 */
	public Object doAction(String name, ActionContext actionContext, Map<String, Object> params) {
		Thing actionThing = getActionThing(name);
		if (actionThing == null) {
			return null;
		}
		if (actionContext == null) {
			actionContext = new ActionContext();
		}
		return new Action(actionThing).run(actionContext, this, params);
	}

	@Override
	public String toString() {
		return metadata.getPath();
	}
}
