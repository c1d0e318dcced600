package telbedor.lang.ai.image;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * An image service whose work is done by the actions of its thing. A request runs the thing's
 * "request" action with this service as imageService and the request as request; the answer comes
 * back later through fireFinished, fireError or fireException.
 */
public class ThingImageService implements ImageService {
	protected Thing thing;
	protected ActionContext actionContext;
	List<ImageListener> listeners = new ArrayList<ImageListener>();
	
	public ThingImageService(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
	}

	@Override
	public void addListener(ImageListener listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(ImageListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void request(ImageRequest request) {
		for(ImageListener listener : listeners) {
			listener.onRequestStart(this, request);
		}
		
		try {
			thing.doAction("request", actionContext, "imageService", this, "request", request);
		}catch(Exception e) {
			fireException(request, e);
		}
	}
	
	public void fireFinished(ImageRequest request, ImageResponse response) {
		for(ImageListener listener : listeners) {
			listener.onRequestFinished(this, request, response);
		}
	}
	
	public void fireError(ImageRequest request, ImageError error) {
		for(ImageListener listener : listeners) {
			listener.onRequestError(this, request, error);
		}
	}
	
	public void fireException(ImageRequest request, Throwable throwable) {
		for(ImageListener listener : listeners) {
			listener.onRequestException(this, request, throwable);
		}
	}
}
