/*
 * Sends each request by running the thing's postJson action asynchronously, with a JSON body of
 * model and inputs. The adapter and the request travel in the variables map. The static onResponse
 * and onFailure callbacks read them back from the ActionContext and notify that adapter's
 * listeners.
 */
package telbedor.lang.ai.embedding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.util.JacksonFormator;
import telbedor.lang.util.UtilData;

/**
 * An EmbeddingService made of a thing (descriptor telbedor.lang.ai.embedding.JsonEmbeddingService):
 * an OpenAI-style embeddings endpoint at the thing's getUrl, called with its getApiKey and getModel
 * through its postJson action. The answer comes back to the thing's onChatRequestResponse or
 * onChatRequestFailure, bound to onResponse and onFailure here.
 */
public class EmbeddingServiceAdapter implements EmbeddingService {
	Thing thing;
	ActionContext actionContext;
	/**
	 * addEmbeddingListener keeps this list free of duplicates, and every fire step iterates it.
	 */
	List<EmbeddingListener> listeners = new ArrayList<EmbeddingListener>();
	
	public EmbeddingServiceAdapter(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
	}
	
	/**
	 * The service of the thing at the path name, or null when there is no such thing.
	 */
	public static EmbeddingService getEmbeddingService(String name, ActionContext actionContext) {
		Thing thing = World.getInstance().getThing(name);
		return thing == null ? null : new EmbeddingServiceAdapter(thing, actionContext);
	}

	@Override
	public void requestAsync(EmbeddingRequest request) {
		// Any failure while building or sending goes to onException instead of reaching the
		// caller, including failures from the thing's actions or from JSON formatting.
		try {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("model", thing.doAction("getModel", actionContext));
			data.put("input", request.getInputs());
			Map<String, Object> headers = new HashMap<String, Object>();
			headers.put("Authorization", "Bearer " + thing.doAction("getApiKey", actionContext));
			Map<String, Object> variables = new HashMap<String, Object>();
			// These keys must match the names that onResponse and onFailure read back:
			// embeddingService and request.
			variables.put("embeddingService", this);
			variables.put("request", request);
			
			thing.doAction("postJson", actionContext, "url", thing.doAction("getUrl", actionContext), "headers", headers, 
					"json", JacksonFormator.formatObject(data), "variables", variables, "async", true, 
					"httpClient", thing.doAction("getOkHttpClient", actionContext));
		}catch(Exception e) {
			fireException(request, e);
		}
	}

	@Override
	public void addEmbeddingListener(EmbeddingListener listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeEmbeddingListener(EmbeddingListener listener) {
		listeners.remove(listener);
	}
	
	void fireException(EmbeddingRequest request, Throwable t) {
		for(EmbeddingListener listener : listeners) {
			listener.onException(this, request, t);
		}
	}
	
	/**
	 * {"data":[{"embedding":[...]}, ...]} gives the vectors in the order given; {"error":{"code","message"}}
	 * or a body without data gives an EmbeddingError.
	 */
	@SuppressWarnings("unchecked")
	public static void onResponse(ActionContext actionContext) {
		EmbeddingServiceAdapter service = (EmbeddingServiceAdapter) actionContext.getObject("embeddingService");
		EmbeddingRequest request = (EmbeddingRequest) actionContext.getObject("request");
		String json = (String) actionContext.getObject("json");
		try {
			Map<String, Object> result = JacksonFormator.parse(json, Map.class);
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) result.get("data");
			// A body with no data key is treated as an error. The nested error object is used when
			// present, otherwise the top-level body. The raw JSON is passed as the default message
			// and null as the default code.
			if(dataList == null) {
				Object error = result.get("error");
				Map<String, Object> errorData = error instanceof Map ? (Map<String, Object>) error : result;
				EmbeddingError embeddingError = new EmbeddingError(UtilData.getString(errorData.get("code"), null), 
						UtilData.getString(errorData.get("message"), json));
				for(EmbeddingListener listener : service.listeners) {
					listener.onError(service, request, embeddingError);
				}
				return;
			}
			
			EmbeddingResponse response = new EmbeddingResponse();
			// Vectors keep the order of the data array, and each number is widened to double, so
			// an entry of 1 becomes 1.0. An item without an embedding list throws here and reaches
			// listeners through onException.
			for(Map<String, Object> data : dataList) {
				List<Number> values = (List<Number>) data.get("embedding");
				double[] embedding = new double[values.size()];
				for(int i = 0; i < embedding.length; i++) {
					embedding[i] = values.get(i).doubleValue();
				}
				response.dataList.add(new EmbeddingData(embedding));
			}
			for(EmbeddingListener listener : service.listeners) {
				listener.onResult(service, request, response);
			}
		}catch(Exception e) {
			service.fireException(request, e);
		}
	}
	
	/**
	 * Reads the request and the exception stored in variable e, and passes both to every
	 * listener's onException.
	 */
	public static void onFailure(ActionContext actionContext) {
		EmbeddingServiceAdapter service = (EmbeddingServiceAdapter) actionContext.getObject("embeddingService");
		service.fireException((EmbeddingRequest) actionContext.getObject("request"), (Throwable) actionContext.getObject("e"));
	}
}
