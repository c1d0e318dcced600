package telbedor.lang.stage;

/**
 * Something that lives in a scene and acts once per frame.
 */
public interface Actor {
	public String getName();
	
	/**
	 * Called by the scene every frame; delta is the stage time in milliseconds since the last frame.
	 */
	public Object doAction(float delta);
}
