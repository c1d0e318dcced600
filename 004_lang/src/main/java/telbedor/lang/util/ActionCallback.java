package telbedor.lang.util;

/**
 * A callback handed to an action run elsewhere (see AgentPreviewer.doAction); T is the type of its
 * result.
 */
public interface ActionCallback<T> {
}
