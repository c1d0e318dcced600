/*
 * Represents one question. start sends the question for embedding with itself as the request
 * source, and KnowledgeBase.onResult stores the returned vector here and runs the search.
 * fireSearchResult then stores the ranked results, after which getPrompt builds an answer prompt
 * from them.
 */
package telbedor.ai.kb;

import java.util.List;

import telbedor.lang.ai.PromptProvider;
import telbedor.lang.ai.embedding.EmbeddingRequest;

public class KnowledgeSearch implements PromptProvider {
	KnowledgeBase knowledgeBase;
	String q;
	int limit;
	double [] questionEmbedding;
	List<KnowledgeResult> resultList;
	
	public KnowledgeSearch(KnowledgeBase knowledgeBase, String q, int limit) {
		this.knowledgeBase = knowledgeBase;
		this.q = q;
		this.limit = limit;
	}
	
	public void start() {
		EmbeddingRequest request = new EmbeddingRequest();
		request.setSource(this);
		request.addInput(q);
		knowledgeBase.embeddingService.requestAsync(request);
	}

	public double[] getQuestionEmbedding() {
		return questionEmbedding;
	}

	public void setQuestionEmbedding(double[] questionEmbedding) {
		this.questionEmbedding = questionEmbedding;
	}
	
	public String getQuestion() {
		return q;
	}

	public List<KnowledgeResult> getResultList() {
		return resultList;
	}

	public void setResultList(List<KnowledgeResult> resultList) {
		this.resultList = resultList;
	}

	@Override
	public String getPrompt() {
		// Needs resultList set, so call it only after the search results arrive. Each result's
		// content goes on its own line before the question.
		StringBuilder sb = new StringBuilder();
		sb.append("基于以下知识回答问题：\n");
		for(KnowledgeResult result : resultList) {
			sb.append(result.getKnowledge().getContent()).append("\n");
		}
		
		sb.append("\n用户的问题是：\n").append(q);
		
		return sb.toString();
	}
}
