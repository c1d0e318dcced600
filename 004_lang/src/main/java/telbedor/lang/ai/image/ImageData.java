package telbedor.lang.ai.image;

import telbedor.lang.ai.chat.ImageUrl;

/**
 * One image: in a request its prompt and size, in a response where the made image is.
 */
public class ImageData {
	String prompt;
	int width;
	int height;
	ImageUrl imageUrl;
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public ImageUrl getImageUrl() {
		return imageUrl;
	}
}
