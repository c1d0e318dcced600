// Stand-in for the engine, written from the project's callers: only the members they call.
package org.xmeta;

/**
 * Name, label, path and manager of a thing. A child's path is its parent's path + "/@" + its name;
 * a root's path is the one it was loaded or saved under (else its name).
 */
public class ThingMetadata {
	final Thing thing;
	volatile String path;
	volatile ThingManager thingManager;

	ThingMetadata(Thing thing) {
		this.thing = thing;
	}

	/** The attribute name, else (for a root) the last segment of its path, else the type name. */
	public String getName() {
		String name = thing.getString("name");
		if (name != null && !name.isEmpty()) {
			return name;
		}
		String p = path;
		if (p != null && thing.getParent() == null) {
			return p.substring(p.lastIndexOf('.') + 1);
		}
		return thing.getThingName();
	}

	/** The attribute label, else the name. */
	public String getLabel() {
		String label = thing.getString("label");
		return label != null && !label.isEmpty() ? label : getName();
	}

	public String getDescription() {
		return thing.getString("description");
	}

	public String getPath() {
		Thing parent = thing.getParent();
		if (parent != null) {
			return parent.getMetadata().getPath() + "/@" + getName();
		}
		return path != null ? path : getName();
	}

	public void setPath(String path) {
		this.path = path;
	}

	/** The manager of the root thing; null for a thing never loaded or saved. */
	public ThingManager getThingManager() {
		Thing root = thing.getRoot();
		return root == thing ? thingManager : root.getMetadata().getThingManager();
	}
}
