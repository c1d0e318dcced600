/*
 * Base for actors. It keeps the name and scene given at construction and leaves the label,
 * description, icon and result to subclasses.
 */
package telbedor.lang.stage;

/**
 * An actor with a name, in a scene.
 */
public abstract class AbstractActor implements Actor {
	protected String name;
	protected Scene scene;
	
	public AbstractActor(String name, Scene scene) {
		this.name = name;
		this.scene = scene;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public Scene getScene() {
		return scene;
	}
	
	public abstract String getLabel();
	
	public abstract String getDescription();
	
	public abstract String getIcon();
	
	public abstract Object getResult();
}
