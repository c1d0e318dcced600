/*
 * Wraps an image address that Jackson reads and writes as {"url":...}. getData decodes the Base64
 * payload of a data address.
 */
package telbedor.lang.ai.chat;

import java.util.Base64;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 图片的地址，可以是网址，也可以是包含图片数据的data:image/xxx;base64,...地址。
 */
public class ImageUrl {
	String url;
	
	@JsonCreator
	public ImageUrl(@JsonProperty("url") String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * data地址中的图片数据，其它地址返回null。
	 */
	@JsonIgnore
	public byte[] getData() {
		if(url == null || !url.startsWith("data:")) {
			return null;
		}
		// Decoding starts after the 8 characters of ";base64,". A data: address without that
		// marker gives null.
		int index = url.indexOf(";base64,");
		if(index == -1) {
			return null;
		}
		return Base64.getDecoder().decode(url.substring(index + 8));
	}
}
