/*
 * Holds the code and message that an image service reported for a failed request.
 */
package telbedor.lang.ai.image;

public class ImageError {
	String code;
	String message;
	
	public ImageError(String code, String message) {
		this.code = code;
		this.message = message;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
}
