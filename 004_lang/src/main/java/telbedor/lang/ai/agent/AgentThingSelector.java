/*
 * Contract for a view holding an agent's selected Things: read the selection, add one or many,
 * remove, clear, update one thing's entry, and a disposed check.
 */
package telbedor.lang.ai.agent;

import java.util.List;

import org.xmeta.Thing;

public interface AgentThingSelector {
	public List<Thing> getSelectThings();
	
	public void addSelectThings(List<Thing> selectThings);
	
	public void clearSelection();
	
	public void addSelectThing(Thing thing);
	
	public void removeSelectThing(Thing thing);
	
	public boolean isDisposed();
	
	public void updateItem(Thing thing);
}
