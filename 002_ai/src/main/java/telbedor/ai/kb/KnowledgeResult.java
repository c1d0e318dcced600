package telbedor.ai.kb;

/**
 * One knowledge found by a search with its distance to the question (0 = same direction ... 2 =
 * opposite). Sorting puts the nearest, that is the most similar, first.
 */
public class KnowledgeResult implements Comparable<KnowledgeResult> {
	Knowledge knowledge;
	double distance;
	
	public KnowledgeResult(Knowledge knowledge, double distance) {
		this.knowledge = knowledge;
		this.distance = distance;
	}

	public Knowledge getKnowledge() {
		return knowledge;
	}

	@Override
	public int compareTo(KnowledgeResult o) {
		return Double.compare(distance, o.distance);
	}
}
