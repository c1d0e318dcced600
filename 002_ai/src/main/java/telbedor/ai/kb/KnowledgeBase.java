/*
 * Turns text into searchable knowledge by sending it to an embedding service and storing or
 * querying the returned vectors through actions of a backing Thing. Requests are asynchronous:
 * addText, updateKnowledge and KnowledgeSearch.start submit an EmbeddingRequest, and the service
 * calls back onResult, which picks the import, search or update path from the request's source.
 * Storage is delegated to the Thing's addKnowledge, saveKnowledge, getAllKnowledge and
 * removeKnowledge actions, and outcomes are reported to registered KnowledgeBaseListeners. Search
 * scores each stored vector against the question vector with a cosine distance and keeps the
 * closest limit entries.
 */
package telbedor.ai.kb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.ml.distance.EuclideanDistance;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.embedding.EmbeddingData;
import telbedor.lang.ai.embedding.EmbeddingError;
import telbedor.lang.ai.embedding.EmbeddingListener;
import telbedor.lang.ai.embedding.EmbeddingRequest;
import telbedor.lang.ai.embedding.EmbeddingResponse;
import telbedor.lang.ai.embedding.EmbeddingService;
import telbedor.lang.ai.embedding.EmbeddingServiceAdapter;
import telbedor.lang.executor.Executor;

public class KnowledgeBase implements EmbeddingListener {
	private static final String TAG = KnowledgeBase.class.getName();
	
	Thing thing;
	ActionContext actionContext;
	EmbeddingService embeddingService;
	/**
	 * Maximum characters per chunk when addText splits text; read once from the Thing's
	 * getTrunkSize action.
	 */
	int trunkSize;
	List<KnowledgeBaseListener> listeners = new ArrayList<KnowledgeBaseListener>();
	
	public KnowledgeBase(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
		String name = (String) thing.doAction("getEmbeddingServiceName", actionContext);
		embeddingService = EmbeddingServiceAdapter.getEmbeddingService(name, actionContext);
		// Going through setEmbeddingService registers this object as the service's listener;
		// without that registration onResult would never be called.
		setEmbeddingService(embeddingService);
		trunkSize = (int) thing.doAction("getTrunkSize", actionContext);
	}
	
	public Thing getThing(){
		return thing;
	}
	
	public int getTrunkSize() {
		return trunkSize;
	}

	public EmbeddingService getEmbeddingService(){
		return embeddingService;
	}
	
	public ActionContext getActionContext() {
		return actionContext;
	}

	public List<KnowledgeBaseListener> getListeners() {
		return listeners;
	}

	/**
	 * Detaches from the previous service before attaching to the new one, so results from an old
	 * service no longer reach this base. A null service leaves it unregistered.
	 */
	public void setEmbeddingService(EmbeddingService embeddingService) {
		if(this.embeddingService != null){
			this.embeddingService.removeEmbeddingListener(this);
		}
		
		this.embeddingService = embeddingService;
		
		if(this.embeddingService != null){
			this.embeddingService.addEmbeddingListener(this);
		}
	}
	
	/**
	 * Ignores null and duplicates, so each listener is notified once per event.
	 */
	public void addListener(KnowledgeBaseListener listener){
		if(listener != null && !listeners.contains(listener)){
			listeners.add(listener);		
		}
	}
	
	public void removeListener(KnowledgeBaseListener listener){
		listeners.remove(listener);
	}
	
	/**
	 * 响应异常
	 * @param service
	 * @param request
	 * @param throwable
	 */
	public void onException(EmbeddingService service, EmbeddingRequest request, Throwable throwable) {
		fireOnException(request, throwable);
	}
	
	/**
	 * 导入知识
	 * 给定一段文本，提取其中的关键信息导入知识库中
	 * @param text
	 */
	public void addText(String text) {
		if(text == null) {
			return;
		}
		
		if(text.trim().isEmpty()) {
			return;
		}
		
		List<String> inputs = new ArrayList<String>();
		// Splits into chunks of at most trunkSize characters, cutting just before the last newline
		// at or before trunkSize; trunkSize must be above 0 for each pass to shorten text. With
		// trunkSize 10 and "abcd\nefghijklmno", the first chunk is "abcd". The rest,
		// "\nefghijklmno", has its only newline at 0, so it is cut hard to "\nefghijklm", leaving
		// "no" as the last chunk.
		while(text.length() > trunkSize) {
		    int index = text.lastIndexOf("\n", trunkSize);
		    //换行符在开头时不能按换行切分，否则不会前进
		    if(index > 0) {
			    String str = text.substring(0, index);
			    inputs.add(str);
			    text = text.substring(index);
			}else {
			    String str = text.substring(0, trunkSize);
			    inputs.add(str);
			    text = text.substring(trunkSize);
		    }
		}
		if(!text.isEmpty()) {	
			inputs.add(text);
		}
		
		// No source is set, which is how onResult recognises this as an import.
		EmbeddingRequest request = new EmbeddingRequest();		
		request.setInputs(inputs);
		
		if(embeddingService != null) {
		    embeddingService.requestAsync(request);
        }else {
            Executor.warn(TAG, "can not add text, embedding service is null, thing=" + thing.getMetadata().getPath());
        }
	}

	/**
	 * 响应向量化服务返回的结果
	 */
	@Override
	public void onResult(EmbeddingService service, EmbeddingRequest request, EmbeddingResponse response) {
		//导入知识
		if(request.getSource() == null) {
			// On the import path, the response data list is taken as parallel to the inputs, so
			// vector i belongs to chunk i. The addKnowledge action persists the entries and
			// returns the list handed to listeners.
			List<Knowledge> knowledgeList = new ArrayList<Knowledge>();
			for(int i=0; i<request.getInputs().size(); i++) {
				String content = request.getInputs().get(i);
				EmbeddingData data = response.getDataList().get(i);
				double [] embedding = data.getEmbedding(); 
				
				Knowledge knowledge = new Knowledge(null, content, embedding);
				knowledgeList.add(knowledge);
			}
			
			knowledgeList = (List<Knowledge>) thing.doAction("addKnowledge", actionContext, "knowledgeList", knowledgeList, "knowledgeBase", this);
			fireImportFinished(request, knowledgeList);
		}else if(request.getSource() instanceof KnowledgeSearch) {
			// On the search path, only the first vector is used, since start sends just the
			// question. The search action then scores stored knowledge against it.
			KnowledgeSearch search = (KnowledgeSearch) request.getSource();
			search.setQuestionEmbedding(response.getDataList().get(0).getEmbedding());
			thing.doAction("search", actionContext, "knowledgeBase", this, "KnowledgeSearch", search, "request", request, "search", search);
		}else {
			// Any other source is taken to be the list given to updateKnowledge, whose items line
			// up with the inputs in order. Each item gets its new vector, and the saveKnowledge
			// action writes them back.
			List<Knowledge> knowledgeList = (List<Knowledge>) request.getSource();
			for(int i=0; i<request.getInputs().size(); i++) {
				EmbeddingData data = response.getDataList().get(i);
				double [] embedding = data.getEmbedding();
				Knowledge knowledge = knowledgeList.get(i);
				knowledge.setEmbedding(embedding);
			}
			
			thing.doAction("saveKnowledge", actionContext, "knowledgeList", knowledgeList, "knowledgeBase", this);
			fireUpdateKnowledge(request, knowledgeList);
		}
	}
	
	/**
	 * 获取两个向量之间的相似度
	 * 值的大小在0-2之间，值越小表示越相似
	 * 
	 * @param embedding1
	 * @param embedding2
	 * @return
	 */
	public double getCosineSimilarity(double[] embedding1, double[] embedding2) {
        // Returns a distance, 1 minus the cosine: [1,0] vs [2,0] gives 0, [1,0] vs [0,1] gives 1,
        // and [1,0] vs [-1,0] gives 2. Both arrays must have the same length.
        RealVector vector1 = new ArrayRealVector(embedding1);
        RealVector vector2 = new ArrayRealVector(embedding2);

        double dotProduct = vector1.dotProduct(vector2);
        double norm1 = vector1.getNorm();
        double norm2 = vector2.getNorm();

        // A zero vector has no direction, so the pair is scored 1, the same as an orthogonal pair,
        // instead of dividing by zero.
        if(norm1 == 0 || norm2 == 0) {
            return 1;
        }
        
        double cosineSimilarity = dotProduct / (norm1 * norm2);
        //相似度值范围是[-1,1]，要转换为值越小表示越相似
        return 1 - cosineSimilarity;
	}
	
	public double getEuclideanDistance(double[] embedding1, double[] embedding2) {
		// Plain straight-line distance between the two vectors; smaller also means closer.
		EuclideanDistance ed = new EuclideanDistance();
		return ed.compute(embedding1, embedding2);
	}
	
	protected void fireUpdateKnowledge(EmbeddingRequest request, List<Knowledge> knowledgeList){
		//通知更新知识消息
		for(KnowledgeBaseListener listener : listeners) {
			listener.onUpdateKnowledge(this, request, knowledgeList);
		}
	}
	
	protected void fireImportFinished(EmbeddingRequest request, List<Knowledge> knowledgeList){
		//通知导入完成消息
		for(KnowledgeBaseListener listener : listeners) {
			listener.onImportFinished(this, request, knowledgeList);
		}
	}
	
	/**
	 * Stores the results on the search before notifying, so listeners can call search.getPrompt()
	 * at once.
	 */
	public void fireSearchResult(KnowledgeSearch search, EmbeddingRequest request, List<KnowledgeResult> results){
		//设置结果列表
		search.setResultList(results);
		
		for(KnowledgeBaseListener listener : listeners) {
			listener.onSearchResult(this, request, search, results);
		}
	}
	
	public void onError(EmbeddingService service, EmbeddingRequest request, EmbeddingError error) {
		// A listener that throws is reported through onException to all listeners, and the
		// remaining listeners in this loop are skipped.
		try {
			for(KnowledgeBaseListener listener : listeners) {
				listener.onError(this, request, error);
			}
		}catch(Exception e) {
			onException(service, request, e);
		}
	}

	protected void fireOnException(EmbeddingRequest request, Throwable t){
		//通知异常消息
		for(KnowledgeBaseListener listener : listeners) {
			listener.onException(this, request, t);
		}
	}
	
	/**
	 * 向知识库发起问题查询请求
	 * 
	 * @param q 要查询的问题
	 * @param limit 返回最相似的前limit条知识
	 */
	public void search(String q, int limit) {
		// Returns at once; results arrive later through onSearchResult.
		KnowledgeSearch search = new KnowledgeSearch(this, q, limit);
		search.start();
	}
	
	/**
	 * 返回所有的知识数据
	 * 
	 * @return
	 */
	public List<Knowledge> getAllKnowledge(){
		return (List<Knowledge>) thing.doAction("getAllKnowledge", actionContext, "knowledgeBase", this);
	}
	
	/**
	 * 更新知识
	 * 
	 * @param knowledgeList
	 */
	public void updateKnowledge(List<Knowledge> knowledgeList){
		// The list itself becomes the request source, which onResult uses to route the response to
		// the update path. Items must already carry their storage Thing for saveKnowledge.
		EmbeddingRequest request = new EmbeddingRequest();
		request.setSource(knowledgeList);
		for(Knowledge knowledge : knowledgeList){
			request.addInput(knowledge.getContent()); 
		}
		
		if(embeddingService != null) {
		    embeddingService.requestAsync(request);
		}else {
		    Executor.warn(TAG, "can not update knowledge, embedding service is null, thing=" + thing.getMetadata().getPath());
		}
	}
	
	/**
	 * 
	 * 移除知识
	 * 
	 * @param knowledgeList
	 */
	public void removeKnowledge(List<Knowledge> knowledgeList){
		// Listeners are told only if the action returns a list, and they receive that returned
		// list.
		knowledgeList = (List<Knowledge>) thing.doAction("removeKnowledge", actionContext, "knowledgeList", knowledgeList);
		if(knowledgeList != null){
			for(KnowledgeBaseListener listener : listeners) {
				listener.onRemoveKnowledge(this, knowledgeList);
			}
		}
	}
	
	public static List<KnowledgeResult> doSearch(ActionContext actionContext) {
		// Reads the same variable names that onResult passes to the search action.
		KnowledgeBase knowledgeBase = (KnowledgeBase) actionContext.getObject("knowledgeBase");
	    KnowledgeSearch search = (KnowledgeSearch) actionContext.getObject("search");
	    EmbeddingRequest request = (EmbeddingRequest) actionContext.getObject("request");
			
	    //向量数据库查询相似向量
	    List<Knowledge> all = knowledgeBase.getAllKnowledge();
	    List<KnowledgeResult> results = new ArrayList<KnowledgeResult>();
	    // Every stored entry is loaded and scored on each search, so cost grows with the size of
	    // the knowledge base.
	    for(Knowledge knowledge : all) {
	    	KnowledgeResult result = new KnowledgeResult(knowledge, knowledgeBase.getCosineSimilarity(search.questionEmbedding, knowledge.embedding));
	    	results.add(result);
	    }
	    
	    //排序
	    Collections.sort(results);
	    //取top条数据
	    while(results.size() > search.limit) {
	    	// Results follow KnowledgeResult's natural ordering, and trimming from the tail keeps
	    	// the first limit. For example, 5 results with limit 3 drop the last two, and a limit
	    	// of 0 or less leaves none.
	    	results.remove(results.size() -1);
	    }
	    
	    //通知问题答案
	    knowledgeBase.fireSearchResult(search, request, results);
	    
	    return results;
	}
	
	public static KnowledgeBase create(ActionContext actionContext) {
		// Factory for a Thing action, where self is the Thing that defines the knowledge base.
		Thing self = (Thing) actionContext.getObject("self");
		
		return new KnowledgeBase(self, actionContext);
	}
}
