package telbedor.lang.ai.image;

/**
 * A request to create one image from a prompt. The prompt and size are those of its first image data.
 */
public class CreateImageRequest extends ImageRequest {
	String negativePrompt;
	
	public String getPrompt() {
		return imageDatas.get(0).prompt;
	}
	
	public int getWidth() {
		return imageDatas.get(0).width;
	}
	
	public int getHeight() {
		return imageDatas.get(0).height;
	}
	
	public String getNegativePrompt() {
		return negativePrompt;
	}
}
