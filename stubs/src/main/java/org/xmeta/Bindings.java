// Stand-in for the engine, written from the project's callers: only the members they call.
package org.xmeta;

import java.util.HashMap;
import java.util.Map;

/**
 * One scope of variables of an ActionContext. Null values are allowed; access is synchronized
 * because the global scope is shared by threads.
 */
public class Bindings extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	@Override
	public synchronized Object put(String key, Object value) {
		return super.put(key, value);
	}

	@Override
	public synchronized Object get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return super.containsKey(key);
	}

	@Override
	public synchronized Object remove(Object key) {
		return super.remove(key);
	}

	@Override
	public synchronized void putAll(Map<? extends String, ? extends Object> m) {
		super.putAll(m);
	}
}
