/*
 * Receives the course of an image request: a start notice, and then a response, a service-reported
 * error or a thrown exception.
 */
package telbedor.lang.ai.image;

public interface ImageListener {
	public void onRequestStart(ImageService imageService, ImageRequest request);
	
	public void onRequestFinished(ImageService imageService, ImageRequest request, ImageResponse response);
	
	public void onRequestError(ImageService imageService, ImageRequest request, ImageError error);
	
	public void onRequestException(ImageService imageService, ImageRequest request, Throwable throwable);
}
