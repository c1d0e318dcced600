/*
 * Callbacks a Stage makes on start, pause, resume, stop, dispose and scene changes.
 */
package telbedor.lang.stage;

public interface StageListener {
	public void onStarted(Stage stage);
	public void onPaused(Stage stage);
	public void onStopped(Stage stage);
	public void onResumed(Stage stage);
	public void onDisposed(Stage stage);
	public void onChanged(Stage stage);
}
