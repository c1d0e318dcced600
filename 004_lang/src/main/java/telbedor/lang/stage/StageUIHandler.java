/*
 * Set on a Stage through setUiHandler to open a scene, home or guide.
 */
package telbedor.lang.stage;

public interface StageUIHandler {
	public void openScene(Stage stage, Scene scene);
	public void openHome(Stage stage);
	public void openGuide(Stage stage);
}
