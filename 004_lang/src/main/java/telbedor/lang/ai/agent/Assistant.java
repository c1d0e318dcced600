/*
 * Decides whether a Thing belongs to this assistant. Each criterion that is set and non-empty must
 * match: the exact metadata name, the thing class tested by name, and the ai_scene attribute. With
 * no criteria set, every thing is accepted.
 */
package telbedor.lang.ai.agent;

import org.xmeta.Thing;

/**
 * 可以处理这一类Thing的助手
 */
public class Assistant {
	String thingName;
	String scene;
	String thingClassName;
	Agent agent;
	
	public Assistant(Agent agent) {
		this.agent = agent;
	}
	
	public boolean accept(Thing thing) {
		if(thingName != null && !thingName.isEmpty()) {
			if(!thingName.equals(thing.getMetadata().getName())) {
				return false;
			}
		}
		
		if(thingClassName != null && !thingClassName.isEmpty()) {
			if(!thing.isThingByName(thingClassName)) {
				return false;
			}
		}
		
		// Scene is checked last; a blank ai_scene reads as null and so never equals a non-empty
		// scene.
		if(scene != null && !scene.isEmpty()) {
			String ai_scene = thing.getStringBlankAsNull("ai_scene");
			return scene.equals(ai_scene);
		}
		
		return true;
	}

	public String getScene() {
		return scene;
	}

	public void setScene(String scene) {
		this.scene = scene;
	}

	public String getThingClassName() {
		return thingClassName;
	}

	public void setThingClassName(String thingClassName) {
		this.thingClassName = thingClassName;
	}

	public String getThingName() {
		return thingName;
	}

	public void setThingName(String thingName) {
		this.thingName = thingName;
	}
}
