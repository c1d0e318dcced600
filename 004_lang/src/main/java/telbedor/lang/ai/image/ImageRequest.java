package telbedor.lang.ai.image;

import java.util.ArrayList;
import java.util.List;

/**
 * A request holding one or more images to make, each with its prompt and size.
 */
public class ImageRequest {
	List<ImageData> imageDatas = new ArrayList<ImageData>();
	
	public ImageData addImageData(String prompt) {
		ImageData data = new ImageData();
		data.prompt = prompt;
		imageDatas.add(data);
		return data;
	}
}
