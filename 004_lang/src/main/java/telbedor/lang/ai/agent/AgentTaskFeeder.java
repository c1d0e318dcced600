/*
 * Feeds an agent one queued task at a time. Each feed call takes the oldest FeedItem, writes its
 * generate type and values onto the agent's edit thing, sets ai_needGenerate to "true" and saves
 * the thing. A separate string-keyed map serves the data methods of AgentFeeder. feed works on the
 * agent passed to it, not the stored field.
 */
package telbedor.lang.ai.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.Thing;

import telbedor.lang.executor.Executor;
import telbedor.lang.util.JacksonFormator;

public class AgentTaskFeeder implements AgentFeeder {
	private static final String TAG = AgentTaskFeeder.class.getName();
	final List<FeedItem> items = new ArrayList<FeedItem>();
	
	Agent agent;
	final Map<String, Object> data = new HashMap<String, Object>();
	
	@Override
	public void feed(Agent agent) {
		if(items.isEmpty()) {
			return;
		}
		// The item is removed before anything is written, so an item whose write fails is still
		// used up.
		FeedItem item = items.remove(0);
		Thing editThing = agent.getEditThing();
		editThing.set("ai_generateType", item.generateType);
		if(item.attributeName != null) {
			// Values are stored as one JSON string in the named attribute; if formatting fails,
			// the error is only logged, and the flag is still set and the thing saved.
			try {
				editThing.set(item.attributeName, JacksonFormator.formatObject(item.values));
			} catch (Exception e) {
				Executor.warn(TAG, "agent task feed error", e);
			}
		}else {
			// Without an attribute name the values merge straight into the thing's attributes,
			// overwriting any with the same name.
			editThing.getAttributes().putAll(item.values);
		}
		editThing.set("ai_needGenerate", "true");
		editThing.save();
	}
	
	public void addFeedItem(Thing taskThing, String generateType, String attributeName, Map<String, Object> values) {
		FeedItem item = new FeedItem();
		item.taskThing = taskThing;
		item.attributeName = attributeName;
		item.generateType = generateType;
		// The caller's map is kept by reference, so later changes to it show up when the item is
		// fed.
		item.values = values;
		items.add(item);
	}
	
	/**
	 * Returns the live queue; removing or adding through it changes what feed will process.
	 */
	public List<FeedItem> getItems(){
		return items;
	}
	
	public void removeItem(FeedItem item) {
		items.remove(item);
	}
	
	public static class FeedItem{
		public String generateType;
		public Map<String, Object> values;
		public String attributeName;
		public Thing taskThing;
	}

	@Override
	public int getRemainingFeedCount() {
		return items.size();
	}

	@Override
	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	@Override
	public Agent getAgent() {
		return agent;
	}

	@Override
	public Object getData(String key) {
		return data.get(key);
	}

	@Override
	public void putData(String key, Object value) {
		data.put(key, value);
	}

	@Override
	public String[] getDataKeys() {
		return data.keySet().toArray(new String[0]);
	}
}
