// Stand-in for the engine, written from the project's callers: only the members they call.
package org.xmeta;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The world: finds root things by path in its thing managers (the writable `_local` manager under
 * the world home for paths starting with "_local.", then the managers added with
 * addFileThingManager in order, then the class path), loads each file once and again when it
 * changes on disk, and holds shared data.
 */
public class World {
	static final String LOCAL = "_local";

	private static final World instance = new World();

	/** A loaded root thing and the file it came from (null for a jar entry). */
	static class Loaded {
		final Thing root;
		final File file;
		final long lastModified;

		Loaded(Thing root, File file) {
			this.root = root;
			this.file = file;
			this.lastModified = file != null ? file.lastModified() : 0;
		}
	}

	private final Object lock = new Object();
	private final Map<String, Loaded> cache = new ConcurrentHashMap<String, Loaded>();
	private final List<ThingManager> fileManagers = new CopyOnWriteArrayList<ThingManager>();
	private final ThingManager classpathManager = new ThingManager.Classpath("classpath");
	private final Map<String, Object> data = new ConcurrentHashMap<String, Object>();
	/** url -> "lastModified:hasRegist" for the registry search. */
	private final Map<String, String> registScan = new ConcurrentHashMap<String, String>();
	private volatile File home;
	private volatile ThingManager localManager;
	private volatile ClassLoader classLoader = World.class.getClassLoader();

	private World() {
		setHome("./telbedor/");
	}

	public static World getInstance() {
		return instance;
	}

	private void setHome(String path) {
		File file = new File(path).getAbsoluteFile().toPath().normalize().toFile();
		home = file;
		localManager = new ThingManager.Dir(LOCAL, file, LOCAL);
	}

	/** Sets the world home (created if missing); things loaded before are forgotten. */
	public void init(String home) {
		synchronized (lock) {
			setHome(home);
			this.home.mkdirs();
			ClassLoader context = Thread.currentThread().getContextClassLoader();
			if (context != null) {
				classLoader = context;
			}
			cache.clear();
		}
	}

	/** The world home directory (absolute, no trailing separator). */
	public String getPath() {
		return home.getPath();
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/** Adds a directory of thing files; a name already in use throws. The flags are not used. */
	public void addFileThingManager(String name, File dir, boolean flag1, boolean flag2) {
		synchronized (lock) {
			if (getThingManager(name) != null) {
				throw new ActionException("Thing manager " + name + " already exists");
			}
			fileManagers.add(new ThingManager.Dir(name, dir.getAbsoluteFile(), null));
		}
	}

	ThingManager getThingManager(String name) {
		if (LOCAL.equals(name)) {
			return localManager;
		}
		for (ThingManager manager : fileManagers) {
			if (manager.getName().equals(name)) {
				return manager;
			}
		}
		return classpathManager.getName().equals(name) ? classpathManager : null;
	}

	List<ThingManager> managers() {
		List<ThingManager> list = new ArrayList<ThingManager>();
		list.add(localManager);
		list.addAll(fileManagers);
		list.add(classpathManager);
		return list;
	}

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

	/** A thing by path: "a.b.C" is a root thing, "a.b.C/@child/@grandChild" one of its descendants. */
	public Thing getThing(String path) {
		if (path == null) {
			return null;
		}
		path = path.trim();
		int index = path.indexOf("/@");
		Thing root = getRoot(index < 0 ? path : path.substring(0, index));
		if (root == null || index < 0) {
			return root;
		}
		return root.getThing(path.substring(index + 1));
	}

	/** The action thing at the path as an Action, or null. */
	public Action getAction(String path) {
		Thing thing = getThing(path);
		return thing != null ? new Action(thing) : null;
	}

	Thing getRoot(String path) {
		if (path.isEmpty()) {
			return null;
		}
		Loaded loaded = cache.get(path);
		if (loaded != null && (loaded.file == null || (loaded.file.isFile() && loaded.file.lastModified() == loaded.lastModified))) {
			return loaded.root;
		}
		synchronized (lock) {
			Loaded current = cache.get(path);
			if (current != loaded && current != null) {
				return current.root;
			}
			if (loaded != null) {
				cache.remove(path);
			}
			for (ThingManager manager : managers()) {
				URL url = manager.find(path);
				if (url == null) {
					continue;
				}
				Thing root;
				try {
					root = ThingXml.read(ThingManager.read(url));
				} catch (Exception e) {
					throw new ActionException("Cannot read thing " + path + " from " + url + ": " + e.getMessage(), e);
				}
				root.metadata.path = path;
				root.metadata.thingManager = manager;
				if (loaded != null) {
					root.version = loaded.root.version + 1;
				}
				File file = "file".equals(url.getProtocol()) ? ThingManager.Classpath.toFile(url) : null;
				cache.put(path, new Loaded(root, file));
				return root;
			}
			return null;
		}
	}

	/** Writes a root thing to its manager's file. */
	void save(Thing root) {
		String path = root.metadata.path;
		File file = root.metadata.thingManager.fileOf(path);
		if (file == null) {
			throw new ActionException("Thing " + path + " cannot be saved in manager " + root.metadata.thingManager.getName());
		}
		synchronized (lock) {
			try {
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), ThingXml.toXml(root).getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new ActionException("Cannot save thing " + path + " to " + file, e);
			}
			root.version++;
			cache.put(path, new Loaded(root, file));
		}
	}

	/** The save/reload count of the thing's root (used by cache.ThingEntry). */
	public long getVersion(Thing thing) {
		return thing.getRoot().version;
	}

	/**
	 * The registry: every thing (root or child, in any manager) whose attribute th_registThing holds
	 * the entry "registType|registPath" (entries separated by commas or new lines).
	 */
	public List<Thing> getRegistThings(String registPath, String registType) {
		String key = registType + "|" + registPath;
		List<Thing> list = new ArrayList<Thing>();
		Set<String> paths = new LinkedHashSet<String>();
		for (ThingManager manager : managers()) {
			manager.listPaths(paths);
		}
		for (String path : paths) {
			if (!mayRegist(path)) {
				continue;
			}
			try {
				Thing root = getThing(path);
				if (root != null) {
					addRegisted(root, key, list);
				}
			} catch (ActionException e) {
				// a file that is not a thing registers nothing
			}
		}
		return list;
	}

	private boolean mayRegist(String path) {
		for (ThingManager manager : managers()) {
			URL url = manager.find(path);
			if (url == null) {
				continue;
			}
			File file = "file".equals(url.getProtocol()) ? ThingManager.Classpath.toFile(url) : null;
			String stamp = file != null ? String.valueOf(file.lastModified()) : "jar";
			String known = registScan.get(url.toString());
			if (known != null && known.startsWith(stamp + ":")) {
				return known.endsWith(":true");
			}
			boolean has;
			try {
				has = new String(ThingManager.read(url), StandardCharsets.UTF_8).contains("th_registThing");
			} catch (IOException e) {
				has = false;
			}
			registScan.put(url.toString(), stamp + ":" + has);
			return has;
		}
		return false;
	}

	private static void addRegisted(Thing thing, String key, List<Thing> list) {
		String regist = thing.getString("th_registThing");
		if (regist != null) {
			for (String entry : regist.split("[,\\r\\n]")) {
				if (entry.trim().equals(key)) {
					list.add(thing);
					break;
				}
			}
		}
		for (Thing child : thing.getChilds()) {
			addRegisted(child, key, list);
		}
	}
}
