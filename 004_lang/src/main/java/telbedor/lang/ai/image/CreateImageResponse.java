/*
 * Collects the result of an image creation. Each url the service returns becomes an ImageData in
 * the inherited image list, beside the service, request, timings and seed set through the setters.
 */
package telbedor.lang.ai.image;

import telbedor.lang.ai.chat.ImageUrl;

public class CreateImageResponse extends ImageResponse {
	ImageService imageService;
	CreateImageRequest request;
	Timings timings;
	int seed;
	
	public void setImageService(ImageService imageService) {
		this.imageService = imageService;
	}
	
	public void setRequest(CreateImageRequest request) {
		this.request = request;
	}
	
	/**
	 * Adds an image that the service made at the given url.
	 */
	public void addUrl(String url) {
		ImageData data = new ImageData();
		data.imageUrl = new ImageUrl(url);
		imageList.add(data);
	}
	
	public void setTimings(Timings timings) {
		this.timings = timings;
	}
	
	public void setSeed(int seed) {
		this.seed = seed;
	}
}
