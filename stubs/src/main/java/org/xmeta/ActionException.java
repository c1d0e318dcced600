// Stand-in for the engine, written from the project's callers: only the members they call.
package org.xmeta;

/**
 * Unchecked failure of an action.
 */
public class ActionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ActionException(String message) {
		super(message);
	}

	public ActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
