// Stand-in for the engine, written from the project's callers: only the members they call.
package org.xmeta.cache;

import org.xmeta.Thing;
import org.xmeta.World;

/**
 * Follows a thing by its path: after its file is saved again or reloaded the entry gives the
 * current instance, and null once the thing is removed.
 */
public class ThingEntry {
	Thing thing;
	final String path;
	final boolean managed;
	/** For a thing in no manager: the root it had; it is removed once its root is another. */
	final Thing root;
	long version;

	public ThingEntry(Thing thing) {
		this.thing = thing;
		this.path = thing.getMetadata().getPath();
		this.managed = thing.getMetadata().getThingManager() != null;
		this.root = thing.getRoot();
		this.version = World.getInstance().getVersion(thing);
	}

	/** The current instance; null when the thing was removed. */
	public Thing getThing() {
		if (managed) {
			return World.getInstance().getThing(path);
		}
		return thing.getRoot() != root ? null : thing;
	}

	/** True once after the thing has been saved again, reloaded or removed. */
	public synchronized boolean isChanged() {
		Thing current = getThing();
		long currentVersion = current != null ? World.getInstance().getVersion(current) : -1;
		boolean changed = current != thing || currentVersion != version;
		if (current != null) {
			thing = current;
		}
		version = currentVersion;
		return changed;
	}
}
