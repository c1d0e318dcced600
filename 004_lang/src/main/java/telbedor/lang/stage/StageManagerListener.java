/*
 * Told by StageManager when a stage is created or removed from its map.
 */
package telbedor.lang.stage;

public interface StageManagerListener {
	public void stageRegistered(Stage stage);
	public void stageUnregistered(Stage stage);
}
