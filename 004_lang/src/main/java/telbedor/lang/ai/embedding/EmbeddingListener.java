/*
 * Receives the outcome of an embedding request: vectors through onResult, a service error through
 * onError, and a thrown exception through onException.
 */
package telbedor.lang.ai.embedding;

public interface EmbeddingListener {
	public void onResult(EmbeddingService service, EmbeddingRequest request, EmbeddingResponse response);
	
	public void onError(EmbeddingService service, EmbeddingRequest request, EmbeddingError error);
	
	public void onException(EmbeddingService service, EmbeddingRequest request, Throwable throwable);
}
