package telbedor.lang.ai.image;

/**
 * An image service. Requests are answered asynchronously through the listeners.
 */
public interface ImageService {
	public void addListener(ImageListener listener);
	
	public void removeListener(ImageListener listener);
	
	public void request(ImageRequest request);
}
