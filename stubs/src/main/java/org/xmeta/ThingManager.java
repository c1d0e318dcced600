// Stand-in for the engine, written from the project's callers: only the members they call.
package org.xmeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * A place thing files are kept: path a.b.C is the file a/b/C.xml under the manager's root.
 */
public abstract class ThingManager {
	final String name;

	ThingManager(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	static String relativePath(String path) {
		return path.replace('.', '/') + ".xml";
	}

	/** The URL of the existing file of the root path, or null. */
	abstract URL find(String path);

	/** The file a root thing of this path is written to, or null if it cannot be written. */
	abstract File fileOf(String path);

	/** Every root path this manager holds. */
	abstract void listPaths(Set<String> paths);

	static void listDir(File root, File dir, String prefix, Set<String> paths) {
		if (!dir.isDirectory()) {
			return;
		}
		Path rootPath = root.toPath();
		try (Stream<Path> stream = Files.walk(dir.toPath())) {
			stream.filter(p -> p.toString().endsWith(".xml") && Files.isRegularFile(p)).forEach(p -> {
				String rel = rootPath.relativize(p).toString().replace(File.separatorChar, '/');
				paths.add(prefix + rel.substring(0, rel.length() - 4).replace('/', '.'));
			});
		} catch (IOException e) {
			// an unreadable directory holds no things
		}
	}

	/** A directory; with a prefix (the _local manager) it holds only paths starting with it. */
	static class Dir extends ThingManager {
		final File root;
		final String prefix;

		Dir(String name, File root, String prefix) {
			super(name);
			this.root = root;
			this.prefix = prefix;
		}

		boolean holds(String path) {
			return prefix == null ? !path.startsWith(World.LOCAL + ".") : path.startsWith(prefix + ".");
		}

		@Override
		URL find(String path) {
			File file = fileOf(path);
			try {
				return file != null && file.isFile() ? file.toURI().toURL() : null;
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		File fileOf(String path) {
			return holds(path) ? new File(root, relativePath(path)) : null;
		}

		@Override
		void listPaths(Set<String> paths) {
			if (prefix == null) {
				listDir(root, root, "", paths);
			} else {
				listDir(root, new File(root, prefix), "", paths);
			}
		}
	}

	/** Every src/main/resources (as directory or jar) on the class path. */
	static class Classpath extends ThingManager {
		Classpath(String name) {
			super(name);
		}

		ClassLoader loader() {
			return World.getInstance().getClassLoader();
		}

		@Override
		URL find(String path) {
			if (path.startsWith(World.LOCAL + ".")) {
				return null;
			}
			String rel = relativePath(path);
			URL url = loader().getResource(rel);
			if (url == null && Thread.currentThread().getContextClassLoader() != null) {
				url = Thread.currentThread().getContextClassLoader().getResource(rel);
			}
			return url;
		}

		@Override
		File fileOf(String path) {
			URL url = find(path);
			if (url != null) {
				return "file".equals(url.getProtocol()) ? toFile(url) : null;
			}
			// A new thing goes to the directory root that already holds its first package.
			List<File> dirs = dirRoots();
			String first = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
			for (File dir : dirs) {
				if (new File(dir, first).isDirectory()) {
					return new File(dir, relativePath(path));
				}
			}
			return dirs.isEmpty() ? null : new File(dirs.get(0), relativePath(path));
		}

		static File toFile(URL url) {
			return new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8));
		}

		List<File> dirRoots() {
			List<File> dirs = new ArrayList<File>();
			for (File f : entries()) {
				if (f.isDirectory()) {
					dirs.add(f);
				}
			}
			return dirs;
		}

		/** Class path entries: directories of the loader, java.class.path, and jar manifests' Class-Path. */
		Set<File> entries() {
			Set<File> files = new LinkedHashSet<File>();
			try {
				Enumeration<URL> urls = loader().getResources("");
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					if ("file".equals(url.getProtocol())) {
						files.add(toFile(url));
					}
				}
			} catch (IOException e) {
				// fall back to java.class.path alone
			}
			for (String p : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
				if (p.isEmpty()) {
					continue;
				}
				File f = new File(p).getAbsoluteFile();
				if (files.add(f) && f.isFile() && f.getName().endsWith(".jar")) {
					addManifestClassPath(f, files);
				}
			}
			return files;
		}

		static void addManifestClassPath(File jar, Set<File> files) {
			try (JarFile jf = new JarFile(jar)) {
				Manifest mf = jf.getManifest();
				String cp = mf != null ? mf.getMainAttributes().getValue(Attributes.Name.CLASS_PATH) : null;
				if (cp == null) {
					return;
				}
				for (String item : cp.trim().split("\\s+")) {
					try {
						URL url = new URL(jar.toURI().toURL(), item);
						if ("file".equals(url.getProtocol())) {
							files.add(toFile(url).getAbsoluteFile());
						}
					} catch (IOException e) {
						// skip an unreadable entry
					}
				}
			} catch (IOException e) {
				// not a readable jar
			}
		}

		/** Jars do not change while running: their thing paths are listed once. */
		static final Map<File, List<String>> jarPaths = new ConcurrentHashMap<File, List<String>>();

		static List<String> listJar(File f) {
			List<String> paths = new ArrayList<String>();
			try (JarFile jf = new JarFile(f)) {
				for (Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements();) {
					String n = en.nextElement().getName();
					if (n.endsWith(".xml") && !n.startsWith("META-INF/")) {
						paths.add(n.substring(0, n.length() - 4).replace('/', '.'));
					}
				}
			} catch (IOException e) {
				// not a readable jar
			}
			return paths;
		}

		@Override
		void listPaths(Set<String> paths) {
			for (File f : entries()) {
				if (f.isDirectory()) {
					listDir(f, f, "", paths);
				} else if (f.isFile() && f.getName().endsWith(".jar")) {
					paths.addAll(jarPaths.computeIfAbsent(f, Classpath::listJar));
				}
			}
		}
	}

	static byte[] read(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		}
	}
}
