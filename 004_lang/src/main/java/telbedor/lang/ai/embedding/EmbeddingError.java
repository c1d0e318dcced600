package telbedor.lang.ai.embedding;

/**
 * An error the embedding service answered with.
 */
public class EmbeddingError {
	String code;
	String message;
	
	public EmbeddingError(String code, String message) {
		this.code = code;
		this.message = message;
	}
}
