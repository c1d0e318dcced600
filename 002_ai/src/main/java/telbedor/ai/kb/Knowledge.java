/*
 * Holds one chunk of text with its embedding vector and a link to where it is stored. The vector
 * can be read or set either as an array or in the comma-separated text form used for persistence.
 */
package telbedor.ai.kb;

public class Knowledge {
	String content;
	double [] embedding;
	/**
	 * Null for freshly embedded text. The storage actions set it to the Thing that persists this
	 * entry, and later save or remove calls cast it back to Thing.
	 */
	Object source;
	String sourceType;
	String sourcePath;
	
	public Knowledge(Object source, String content, double [] embedding) {
		this.source = source;
		this.content = content;
		this.embedding = embedding;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getContent() {
		return content;
	}

	public double[] getEmbedding() {
		return embedding;
	}
	
	public String getEmbeddingString() {
		return ThingKnowledgeBase.embeddingToString(embedding);
	}

	public Object getSource() {
		return source;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setEmbedding(double[] embedding) {
		this.embedding = embedding;
	}
	
	public void setEmbedding(String embedding) {
		this.embedding = ThingKnowledgeBase.stringToEmbedding(embedding);
	}

	public void setSource(Object source) {
		this.source = source;
	}
}
