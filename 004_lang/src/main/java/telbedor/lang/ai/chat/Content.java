/*
 * Builds one part of a multi-part message. Text parts keep their text, and image parts hold an
 * ImageUrl. Image files and raw bytes are Base64-encoded into a data:image/<format>;base64
 * address. Because Jackson leaves out null fields, each part serializes only its type and one of
 * text or image_url.
 */
package telbedor.lang.ai.chat;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Base64;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 多部分消息内容中的一部分，格式同OpenAI：{"type":"text","text":...}或
 * {"type":"image_url","image_url":{"url":...}}。图片文件和图片数据转为data地址。
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Content {
	String type;
	String text;
	ImageUrl imageUrl;
	
	public Content() {
	}
	
	public Content(String text) {
		this.type = "text";
		this.text = text;
	}
	
	/**
	 * isImage为true时url是图片的地址，否则作为文本。
	 */
	public Content(boolean isImage, String url) {
		if(isImage) {
			this.type = "image_url";
			this.imageUrl = new ImageUrl(url);
		}else {
			this.type = "text";
			this.text = url;
		}
	}
	
	public Content(File image) {
		// Reads the whole file before encoding. An IOException is rethrown as
		// UncheckedIOException, because the this(...) call must come first and cannot sit inside a
		// try.
		this(readFile(image), formatOf(image));
	}
	
	/**
	 * @param format 图片的格式，比如png、jpg等
	 */
	public Content(byte[] data, String format) {
		this.type = "image_url";
		this.imageUrl = new ImageUrl("data:image/" + format + ";base64," + Base64.getEncoder().encodeToString(data));
	}
	
	private static byte[] readFile(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		}catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Takes the lowercased extension, uses png when there is none, and maps jpg to jpeg. For
	 * example, photo.JPG gives jpeg and photo.webp gives webp.
	 */
	private static String formatOf(File file) {
		String name = file.getName();
		int index = name.lastIndexOf('.');
		String format = index == -1 ? "png" : name.substring(index + 1).toLowerCase();
		return "jpg".equals(format) ? "jpeg" : format;
	}
	
	public String getType() {
		return type;
	}
	
	public String getText() {
		return text;
	}
	
	@JsonProperty("image_url")
	public ImageUrl getImageUrl() {
		return imageUrl;
	}
	
	@Override
	public String toString() {
		// Gives the text when present, [image] for an image part, and an empty string otherwise.
		return text != null ? text : (imageUrl != null ? "[image]" : "");
	}
}
