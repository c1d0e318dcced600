package telbedor.lang.tools.filegenerator;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.tools.filegenerator.impl.ThingBytesFileInfo;
import telbedor.lang.tools.filegenerator.impl.ThingFileFileInfo;
import telbedor.lang.tools.filegenerator.part.ThingAppendFilePart;
import telbedor.lang.tools.filegenerator.part.ThingInsertTagFilePart;
import telbedor.lang.tools.filegenerator.part.ThingStartEndTagFilePart;

/**
 * Actions of the file generator things (telbedor.lang.tools.filegenerator.*): the generator, its
 * file things and their part things.
 */
public class FileGeneratorActions {
	
	/**
	 * Generator: writes all its files and returns the root directory.
	 */
	public static File run(ActionContext actionContext) throws IOException {
		Thing self = (Thing) actionContext.getObject("self");
		ThingFileGenerator generator = new ThingFileGenerator(self, actionContext);
		generator.generate();
		return generator.getRootDir();
	}
	
	/**
	 * Generator: the directory of the attribute rootDir, or null for the default one.
	 */
	public static File getRootDir(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String rootDir = self.getString("rootDir");
		return rootDir == null || rootDir.isEmpty() ? null : new File(rootDir);
	}
	
	/**
	 * File whose bytes are the attribute content; its child things are its parts.
	 */
	public static FileInfo createBytesFile(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		return new ThingBytesFileInfo(self.getString("path"), self.getInt("writeMethod", 0), self, actionContext);
	}
	
	/**
	 * File copied from the file of the attribute file.
	 */
	public static FileInfo createCopyFile(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		return new ThingFileFileInfo(self.getString("path"), self.getInt("writeMethod", 0), self, actionContext);
	}
	
	public static File getFile(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		return new File(self.getString("file"));
	}
	
	public static FilePart createAppendPart(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		return new ThingAppendFilePart(self, actionContext);
	}
	
	public static FilePart createInsertTagPart(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		ThingInsertTagFilePart part = new ThingInsertTagFilePart(self.getString("tagForInsert"), self.getBoolean("afterTag"), 
				self.getBoolean("removeTag"), getEncoding(self), self, actionContext);
		part.setNextLine(self.getBoolean("nextLine"));
		part.setNewLineAfterContent(self.getBoolean("newLineAfterContent"));
		return part;
	}
	
	public static FilePart createStartEndTagPart(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		ThingStartEndTagFilePart part = new ThingStartEndTagFilePart(self.getString("startTag"), self.getString("endTag"), 
				self.getBoolean("insertTagIfNotExists"), getEncoding(self), getBoolean(self, "nextLine", true), self, actionContext);
		part.setTagInsertMethod(self.getString("tagInsertMethod"));
		part.setInsertStartTag(self.getString("insertStartTag"));
		part.setInsertEndTag(self.getString("insertEndTag"));
		part.setNewLineBeforeStartTag(self.getBoolean("newLineBeforeStartTag"));
		part.setNewLineAfterEndTag(self.getBoolean("newLineAfterEndTag"));
		part.setNewLineAfterContent(self.getBoolean("newLineAfterContent"));
		return part;
	}
	
	/**
	 * File and part things: the attribute content in the thing's encoding.
	 */
	public static byte[] getContent(ActionContext actionContext) throws UnsupportedEncodingException {
		Thing self = (Thing) actionContext.getObject("self");
		String content = self.getString("content");
		return content == null ? null : content.getBytes(getEncoding(self));
	}
	
	/**
	 * Start/end tag part: the text put in when the tags are missing, null for the tags alone.
	 */
	public static String getInsertContent(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String insertContent = self.getString("insertContent");
		return insertContent == null || insertContent.isEmpty() ? null : insertContent;
	}
	
	private static String getEncoding(Thing self) {
		String encoding = self.getString("encoding");
		return encoding == null || encoding.isEmpty() ? "UTF-8" : encoding;
	}
	
	private static boolean getBoolean(Thing self, String name, boolean defaultValue) {
		String value = self.getString(name);
		return value == null || value.isEmpty() ? defaultValue : "true".equals(value);
	}
}
