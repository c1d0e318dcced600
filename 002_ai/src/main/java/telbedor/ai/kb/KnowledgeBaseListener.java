/*
 * Receives the outcome of each asynchronous knowledge-base operation: finished imports, search
 * results, updated and removed entries, errors reported by the embedding service, and exceptions
 * thrown while handling them.
 */
package telbedor.ai.kb;

import java.util.List;

import telbedor.lang.ai.embedding.EmbeddingError;
import telbedor.lang.ai.embedding.EmbeddingRequest;

public interface KnowledgeBaseListener {
	/**
	 * 导入结束的消息
	 * @param knowledgeBase
	 * @param request
	 * @param knowledgeList
	 */
	public void onImportFinished(KnowledgeBase knowledgeBase, EmbeddingRequest request, List<Knowledge> knowledgeList);
	
	public void onSearchResult(KnowledgeBase knowledgeBase, EmbeddingRequest request, KnowledgeSearch search, List<KnowledgeResult> searchResults);
	
	public void onUpdateKnowledge(KnowledgeBase knowledgeBase, EmbeddingRequest request, List<Knowledge> knowledgeList);
	
	public void onRemoveKnowledge(KnowledgeBase knowledgeBase, List<Knowledge> knowledgeList);
	
	/**
	 * Error reported by the embedding service, unlike onException, which receives a thrown
	 * exception.
	 */
	public void onError(KnowledgeBase knowledgeBase, EmbeddingRequest request, EmbeddingError error);
	
	public void onException(KnowledgeBase knowledgeBase, EmbeddingRequest request, Throwable throwable);
}
