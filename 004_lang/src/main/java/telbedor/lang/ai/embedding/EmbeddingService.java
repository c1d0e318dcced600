package telbedor.lang.ai.embedding;

/**
 * Turns texts into vectors. Results come back through the listeners.
 */
public interface EmbeddingService {
	public void requestAsync(EmbeddingRequest request);
	
	public void addEmbeddingListener(EmbeddingListener listener);
	
	public void removeEmbeddingListener(EmbeddingListener listener);
}
