// Stand-in for the engine, written from the project's callers: only the members they call.
package org.xmeta;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * A stack of Bindings. g() is the bottom (global) scope, shared by all threads; the scopes pushed
 * above it belong to the thread that pushed them (another thread sees only g()), so that stages may
 * run actions with one context from several threads.
 */
public class ActionContext {
	private final Bindings global = new Bindings();

	private final ThreadLocal<Deque<Bindings>> stack = ThreadLocal.withInitial(ArrayDeque::new);

	/** The bottom (global) scope. */
	public Bindings g() {
		return global;
	}

	/** The top scope; g() when nothing is pushed. */
	public Bindings peek() {
		Bindings b = stack.get().peek();
		return b != null ? b : global;
	}

	public Bindings push() {
		return push(new Bindings());
	}

	Bindings push(Bindings bindings) {
		stack.get().push(bindings);
		return bindings;
	}

	public Bindings pop() {
		return stack.get().poll();
	}

	/** Searches the scopes from the top down to g(). */
	@SuppressWarnings("unchecked")
	public <T> T get(String name) {
		return (T) getObject(name);
	}

	public Object getObject(String name) {
		for (Iterator<Bindings> it = stack.get().iterator(); it.hasNext();) {
			Bindings b = it.next();
			if (b.containsKey(name)) {
				return b.get(name);
			}
		}
		return global.get(name);
	}

	/** Puts into the top scope. */
	public Object put(String name, Object value) {
		return peek().put(name, value);
	}
}
