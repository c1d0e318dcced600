/*
 * Static actions for an image service whose request body comes from a text template:
 * formatCreateRequest binds model, prompt, size and an optional negative prompt and renders the
 * thing's template; parseResponse reads image URLs, inference time and seed; isResponseError and
 * parseResponseError classify and describe failures from the HTTP status and body.
 */
package telbedor.ai;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.xmeta.ActionContext;
import org.xmeta.Bindings;
import org.xmeta.Thing;

import telbedor.lang.ai.image.CreateImageRequest;
import telbedor.lang.ai.image.CreateImageResponse;
import telbedor.lang.ai.image.ImageError;
import telbedor.lang.ai.image.ImageService;
import telbedor.lang.ai.image.Timings;
import telbedor.lang.executor.Executor;
import telbedor.lang.util.JacksonFormator;
import telbedor.lang.util.UtilData;
import telbedor.lang.util.UtilTemplate;

public class DefaultJsonImageService {
	/**
	 * Expects self and a CreateImageRequest named request in the context.
	 */
	public static String formatCreateRequest(ActionContext actionContext) throws Exception{
		Thing self = (Thing) actionContext.getObject("self");
		String model = (String) self.doAction("getModel", actionContext);
		String requestJson = (String) self.doAction("getCreateRequestJson", actionContext);
		CreateImageRequest request = (CreateImageRequest) actionContext.getObject("request");
		
		// Template variables live in a pushed binding scope that the finally block pops, so they
		// never leak into the caller's context, even when rendering throws.
		Bindings bindings = actionContext.push();
		try {
			bindings.put("model", model);
			bindings.put("prompt",  request.getPrompt());
			bindings.put("width",  request.getWidth());
			bindings.put("height",  request.getHeight());
			// negative_prompt is bound only when non-empty, so the template sees it as absent
			// otherwise.
			if(request.getNegativePrompt() != null && !request.getNegativePrompt().isEmpty()) {
				bindings.put("negative_prompt",  request.getNegativePrompt());
			}
			
			String json = UtilTemplate.processString(actionContext, requestJson);
			Executor.debug("DefaultJsonImageService", json);
			return json;
		}finally {
			actionContext.pop();
		}
	}
	
	/**
	 * 			"images": [{
				"url": ""
				}],
				"seed": 444115751,
				"finishReason": "SUCCESS"
	 * @throws JsonProcessingException 
	 */
	public static CreateImageResponse parseResponse(ActionContext actionContext) throws JsonProcessingException{
		String responseJson  = (String) actionContext.getObject("responseJson");
		ImageService imageService = (ImageService) actionContext.getObject("imageService");
		CreateImageRequest request = (CreateImageRequest) actionContext.getObject("request");
		
		CreateImageResponse response = new CreateImageResponse();
		response.setImageService(imageService);
		response.setRequest(request);
		
		Map data = JacksonFormator.parse(responseJson, Map.class);
		List<Map> images = (List<Map>)data.get("images");
		if(images != null) {
			for(Map image : images) {
				// URLs are added in the order of the images array.
				response.addUrl((String)image.get("url"));
			}
		}
		
		/**
		 * "timings": {
			"preprocessing": 0.02496337890625,
			"inference": 3.2328898906707764,
			"postprocessing": 0.029607296466827393
		}
		 */
		Map timings = (Map)data.get("timings");
		if(timings != null) {
			Timings timingInfo = new Timings();
			// Only the inference time is kept; preprocessing and postprocessing are not read.
			timingInfo.setInference(UtilData.getDouble(timings.get("inference"), 0));
			response.setTimings(timingInfo);
		}
		
		// A missing seed becomes 0.
		response.setSeed(UtilData.getInt(data.get("seed"), 0));
		
		return response;
	}
	
	public static boolean isResponseError(ActionContext actionContext) throws JsonProcessingException {
		Response response = (Response) actionContext.getObject("response");
		// Any status other than 200 is an error without reading the body; a 200 body without an
		// images field is also an error.
		if(response.code() != 200) {
			return true;
		}
		String responseJson = (String) actionContext.getObject("responseJson");
		Map data = JacksonFormator.parse(responseJson, Map.class);
		return data.get("images") == null;
	}

	public static ImageError parseResponseError(ActionContext actionContext) {
		ImageService imageService = (ImageService) actionContext.getObject("imageService");
		CreateImageRequest request = (CreateImageRequest) actionContext.getObject("request");
		String code = null; 
		String message = null;
		
		String responseJson  = (String) actionContext.getObject("responseJson");
		Response response = (Response) actionContext.getObject("response");
		// With response text, code and message come from its top-level fields, falling back to the
		// HTTP status and the raw text; text that cannot be parsed gives the status and raw text
		// directly.
		if(responseJson != null) {
			try {
				Map data = JacksonFormator.parse(responseJson, Map.class);
				code = UtilData.getString(data.get("code"), null);
				message = UtilData.getString(data.get("message"), null);
				if(code == null) {
					code = "" + response.code();
				}
				if(message == null) {
					message = responseJson;
				}
				return new ImageError(code, message);
			}catch(Exception ignore) {
				return new ImageError("" + response.code(), responseJson);
			}
		}else {
			// With no response text, the message is the body read here, or the HTTP status text
			// when the body cannot be read.
			try {
				return new ImageError("" + response.code(), response.body().string());
			}catch(Exception ignore) {
				return new ImageError("" + response.code(), response.message());
			}
		}
	}
}
