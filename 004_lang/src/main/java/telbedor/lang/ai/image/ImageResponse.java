package telbedor.lang.ai.image;

import java.util.ArrayList;
import java.util.List;

/**
 * The images a service made, in the order it gave them.
 */
public class ImageResponse {
	List<ImageData> imageList = new ArrayList<ImageData>();
	
	public List<ImageData> getImageList() {
		return imageList;
	}
}
