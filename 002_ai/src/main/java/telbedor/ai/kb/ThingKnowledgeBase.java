/*
 * Stores knowledge as child Things of the knowledge-base Thing and supplies its action
 * implementations. Each entry keeps its content and its vector as comma-separated text. Each
 * Knowledge built here points back to its child Thing through its source, which saveKnowledge and
 * removeKnowledge depend on. Every change is followed by one save of the parent.
 */
package telbedor.ai.kb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class ThingKnowledgeBase {
	
	public static Object addKnowledge(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		List<Knowledge> knowledgeList = (List<Knowledge>) actionContext.getObject("knowledgeList");
		
		
		for(Knowledge knowledge : knowledgeList) {
			// Children are named by the time to the second, so entries added together share a
			// name.
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
			Thing knowledgeThing = new Thing("telbedor.ai.kb.ThingKnowledgeBase/@Knowledge");
			knowledgeThing.set("name", sf.format(new Date()));
		 	knowledgeThing.set("content", knowledge.getContent());
			knowledgeThing.set("embedding", embeddingToString(knowledge.getEmbedding()));
			// Linking the Thing here lets later updates and removals find the stored child.
			knowledge.setSource(knowledgeThing);
			self.addChild(knowledgeThing);
		}
		
		self.save();
		
		return knowledgeList;
	}
	
	/**
	 * Joins values with commas using Java's double text form, so {0.5, -1.0} gives "0.5,-1.0";
	 * stringToEmbedding reverses it.
	 */
	public static String embeddingToString(double [] embedding) {
		StringBuilder sb = new StringBuilder();
		for(double v : embedding) {
			if(sb.length() > 0) {
				sb.append(",");
			}
			sb.append(v);
		}
		
		return sb.toString();
	}
	
	public static double [] stringToEmbedding(String str) {
		String [] strArray = str.split("[,]");
		double [] embeddings = new double[strArray.length];
		for(int i=0; i<strArray.length; i++) {
			embeddings[i] = Double.parseDouble(strArray[i]);
		}
		
		return embeddings;
	}
	
	public static List<Knowledge> getAllKnowledge(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		
		List<Knowledge> knowledges = new ArrayList<Knowledge>();
		// Entries are rebuilt from storage on every call, with the child Thing as source.
		for(Thing child : self.getChilds("Knowledge")) {
			String content = child.getString("content");
			String embedding = child.getString("embedding");
			

			knowledges.add(new Knowledge(child, content, stringToEmbedding(embedding)));
		}
		
		return knowledges;
	}
	
	public static void saveKnowledge(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		List<Knowledge> knowledgeList = (List<Knowledge>) actionContext.getObject("knowledgeList");
		
		for(Knowledge knowledge : knowledgeList) {
			Thing thing = (Thing) knowledge.getSource();
			thing.set("content", knowledge.getContent());
			thing.set("embedding", embeddingToString(knowledge.getEmbedding()));
		}
		
		self.save();
	}
	
	public static List<Knowledge> removeKnowledge(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		
		List<Knowledge> removedList = new ArrayList<Knowledge>();
		List<Knowledge> knowledgeList = (List<Knowledge>) actionContext.getObject("knowledgeList");
		for(Knowledge knowledge : knowledgeList) {
			// Every given item is added to the returned list after its child is removed.
			Thing thing = (Thing) knowledge.getSource();
			self.removeChild(thing);
			removedList.add(knowledge);
		}
		
		self.save();
		
		return removedList;
	}
}
