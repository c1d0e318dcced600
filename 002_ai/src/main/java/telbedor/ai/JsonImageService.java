/*
 * Image service bound to a Thing whose actions do the HTTP work: request posts the create JSON
 * asynchronously through postJson, and the thing's callbacks onResponse or onFailure later turn
 * the outcome into error, exception or finished events on the same service. Each call carries a
 * copy of the service's variables plus the request, and the callbacks read imageService and
 * request back from them.
 */
package telbedor.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.ai.image.ImageError;
import telbedor.lang.ai.image.ImageListener;
import telbedor.lang.ai.image.ImageRequest;
import telbedor.lang.ai.image.ImageResponse;
import telbedor.lang.ai.image.ThingImageService;
import telbedor.lang.util.UtilData;
import telbedor.lang.util.TelbeDorUtils;

public class JsonImageService extends ThingImageService{
	List<ImageListener> listeners = new ArrayList<ImageListener>();
	Map<String, Object> variables = new HashMap<String, Object>();

	public JsonImageService(Thing thing, ActionContext actionContext) {
		super(thing, actionContext);
		
		// Stored so the static callbacks can find this instance through the imageService variable.
		this.variables.put("imageService", this);
	}

	Thing getHttpClient() {
		Thing okHttpClient = (Thing)thing.doAction("getOkHttpClient", actionContext);
		// With no client configured, a shared local client copied from the default OkHttpClient
		// thing is used.
		if(okHttpClient == null) {
			okHttpClient = TelbeDorUtils.getThingIfNotExistsCopy(
					"_local.telbedor.config.OkHttpClient", 
					"_local", 
					"telbedor.okhttp.okhttp3.DefaultOkHttpClient");
		}
		return okHttpClient;
	}

	public static JsonImageService create(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		return new JsonImageService(self, actionContext);
	}
	
	/**
	 * The thing's request action, run by ThingImageService.request: posts the create request to getUrl
	 * with getHeaders. The request goes into the callback variables, where onResponse and onFailure
	 * read it.
	 */
	public static void request(ActionContext actionContext) {
		JsonImageService imageService = (JsonImageService) actionContext.getObject("imageService");
		Thing thing = imageService.thing;
		// A fresh copy per call keeps each request's variable out of the shared map, so
		// overlapping requests don't overwrite each other.
		Map<String, Object> vars = new HashMap<String, Object>(imageService.variables);
		vars.put("request", actionContext.getObject("request"));
		thing.doAction("postJson", actionContext, "url", thing.doAction("getUrl", actionContext), "headers", thing.doAction("getHeaders", actionContext),
				"json", thing.doAction("formatCreateRequest", actionContext), "variables", vars, "async", true, "httpClient", imageService.getHttpClient());
	}
	
	public static void onFailure(ActionContext actionContext) {
		ImageRequest request =  (ImageRequest)actionContext.getObject("request");
		JsonImageService imageService = (JsonImageService)actionContext.getObject("imageService");
		Exception e = (Exception)actionContext.getObject("e");
		
		// Transport failures are reported apart from error responses, as an exception tied to the
		// original request.
		imageService.fireException(request, e);
	}
	
	public static void onResponse(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		ImageRequest request = (ImageRequest) actionContext.getObject("request");
		JsonImageService imageService = (JsonImageService) actionContext.getObject("imageService");
		String json  = (String) actionContext.getObject("json");
		Thing thing = imageService.thing;
		
		// The body arrives as json and is passed on as responseJson; errors go to fireError,
		// otherwise the result of parseCreateResponse goes to fireFinished.
		if(UtilData.isTrue(thing.doAction("isResponseError", actionContext, "responseJson", json))) {
			ImageError error = (ImageError)thing.doAction("parseResponseError", actionContext, "responseJson", json);
			imageService.fireError(request, error);
		}else {
			ImageResponse response= (ImageResponse)thing.doAction("parseCreateResponse", actionContext, "responseJson", json);
			imageService.fireFinished(request, response);
		}
	}
}
