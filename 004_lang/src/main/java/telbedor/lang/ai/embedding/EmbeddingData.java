/*
 * Holds the embedding vector of one input as an array of doubles.
 */
package telbedor.lang.ai.embedding;

public class EmbeddingData {
	double[] embedding;
	
	public EmbeddingData(double[] embedding) {
		this.embedding = embedding;
	}
	
	public double[] getEmbedding() {
		return embedding;
	}
}
