/*
 * Keeps a delimited region of the target file in sync with generated content, optionally creating
 * the delimiters first. write reads the whole file with the given encoding and finds startTag and
 * the first endTag after it. It rebuilds the text as the prefix through startTag, an optional
 * newline, the part content, an optional newline, then endTag onward. When startTag is missing and
 * insertion is enabled, the tags or insertContent are first spliced into the in-memory text,
 * placed by tagInsertMethod, and the search is repeated on the result.
 */
package telbedor.lang.tools.filegenerator.part;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import telbedor.lang.executor.Executor;
import telbedor.lang.tools.filegenerator.FilePart;

/**
 * Replaces the text between the first startTag and the first endTag after it with the part
 * content; both tags are kept. The tag pair can be inserted first when startTag is missing.
 */
public abstract class StartEndTagFilePart implements FilePart {

	private static final String TAG = StartEndTagFilePart.class.getName();
	
	String startTag;
	
	String endTag;
	
	String encoding;
	
	boolean nextLine;
	
	/**
	 * 当没有startTag及endTag时，是否自动插入
	 */
	boolean insertTagIfNotExists;
	
	/**
	 * When set, this replaces the default startTag+endTag pair as the text inserted for missing
	 * tags; if it lacks startTag or endTag, the search after insertion finds no region and nothing
	 * is written.
	 */
	String insertContent;
	/**
	 * 如何插入标签。before, after, between
	 * 
	 * insertStartTag：插入标签使用
	 * insertEndTag：插入标签使用
	 * newLineBeforeStartTag：插入标签使用
	 * newLineAfterEndTag：插入标签使用
	 * newLineAfterContent：插入标签及非插入都使用
	 * insertContent：插入标签使用
	 */
	String tagInsertMethod;
	
	String insertStartTag;
	
	String insertEndTag;
	
	boolean newLineBeforeStartTag;
	
	boolean newLineAfterEndTag;
	
	boolean newLineAfterContent;
	
	/**
	 * Defaults nextLine to true, so the content starts on the line after startTag.
	 */
	public StartEndTagFilePart(String startTag, String endTag, String encoding){
		this(startTag, endTag, encoding, true);
	}
	
	public StartEndTagFilePart(String startTag, String endTag, String encoding, boolean nextLine){
		this.startTag = startTag;
		this.endTag = endTag;
		this.encoding = encoding;
		this.nextLine = nextLine;
	}
	
	public String getInsertContent() {
		return insertContent;
	}

	public void setInsertContent(String insertContent) {
		this.insertContent = insertContent;
	}

	public boolean isInsertTagIfNotExists() {
		return insertTagIfNotExists;
	}



	public void setInsertTagIfNotExists(boolean insertTagIfNotExists) {
		this.insertTagIfNotExists = insertTagIfNotExists;
	}



	@Override
	public void write(File target) throws IOException {
		String content = FileUtils.readFileToString(target, encoding);
		int startIndex = content.indexOf(startTag);
		// endTag is searched after startTag, so an endTag earlier in the file (or one equal to
		// startTag) does not make the text between them be written twice.
		int endIndex = startIndex == -1 ? -1 : content.indexOf(endTag, startIndex + startTag.length());
		
		// Tag insertion runs only when startTag is absent; a file that has startTag but no endTag
		// after it gets no inserted tags.
		if(startIndex == -1 && insertTagIfNotExists){//This part has no start tag, try insert tag to the target file.
			if("before".equals(tagInsertMethod) || "after".equals(tagInsertMethod)){
				if(insertStartTag == null || insertStartTag.isEmpty()){
					Executor.warn(TAG, "Can not insert tag, start tag for insert is null, file=" + target.getPath());
					return;
				}
				
				int index = content.indexOf(insertStartTag);
				if(index == -1){
					Executor.warn(TAG, "Can not insert tag, content has no tag for insert, insertStartTag = '" + insertStartTag + "', file=" + target.getPath());
					return;
				}
				
				// Example for "after": content "x<A>y" with insertStartTag "<A>" and tags "<s>"
				// and "<e>" gives index 1 + 3 = 4 and the text "x<A>\n<s><e>y", whose region is
				// then filled below.
				if("after".equals(tagInsertMethod)){
					index = index + insertStartTag.length();
				}
				
				String part1 = content.substring(0, index);
				String part2 = content.substring(index);
				if(newLineBeforeStartTag){
					part1 = part1 + "\n";
				}
				content = part1;
				if(insertContent != null){
					// The inserted text always starts after one newline; newLineBeforeStartTag
					// adds one more newline before it.
					content = content + "\n" + insertContent;
				}else{
					content = content + "\n" + startTag + endTag;
				}
				if(newLineAfterEndTag){
					content = content + "\n";
				}
				content = content + part2;
			} else if ("between".equals(tagInsertMethod)) {
				if(insertStartTag == null || insertStartTag.isEmpty()){
					Executor.warn(TAG, "Can not insert tag, start tag for insert is null, file=" + target.getPath());
					return;
				}
				int index = content.indexOf(insertStartTag);
				if(index == -1){
					Executor.warn(TAG, "Can not insert tag, content has no start tag for insert, insertStartTag = '" + insertStartTag + "', file=" + target.getPath());
					return;
				}
				
				if(insertEndTag == null || insertEndTag.isEmpty()){
					Executor.warn(TAG, "Can not insert tag, end tag for insert is null, file=" + target.getPath());
					return;
				}
				int insertEndIndex = content.indexOf(insertEndTag);
				if(insertEndIndex == -1){
					Executor.warn(TAG, "Can not insert tag, content has no end tag for insert, endStartTag = '" + insertEndTag + "', file=" + target.getPath());
					return;
				}
				
				// insertStartTag is kept; the new tags replace the text up to insertEndTag.
				String part1 = content.substring(0, index + insertStartTag.length());
				String part2 = content.substring(insertEndIndex);
				if(newLineBeforeStartTag){
					part1 = part1 + "\n";
				}
				content = part1;
				if(insertContent != null){
					content = content + "\n" + insertContent;
				}else{
					content = content + "\n" + startTag + endTag;
				}
				if(newLineAfterEndTag){
					content = content + "\n";
				}
				content = content + part2;
			}else{//not support this method, append to the file end.
				// For a null or unknown tagInsertMethod, the newline flags are not applied; the
				// text is simply appended after one newline at the end.
				if(insertContent != null){
					content = content + "\n" + insertContent;
				}else{
					content = content + "\n" + startTag + endTag;
				}
			}
			
			// Insertion changed only the in-memory text, so both tags are searched again; the
			// file, with the insertion, is written only if the replacement below goes ahead.
			startIndex = content.indexOf(startTag);
			endIndex = startIndex == -1 ? -1 : content.indexOf(endTag, startIndex + startTag.length());
		}
		
		if(startIndex == -1 || endIndex == -1){
			Executor.info(TAG, "Can not write file, tags not found, file=" + target.getPath() + ", startTag=" + startTag + ", endTag=" + endTag);
		}else{
			// Example: "a<s>old<e>b" with part content "new" and nextLine true becomes
			// "a<s>\nnew<e>b"; the old text between the tags is dropped.
			String newContent = content.substring(0, startIndex + startTag.length());
			if(nextLine){
				newContent = newContent + "\n";
			}
			byte[] partContent = getContent(target);
			if(partContent == null){
				// Returning here leaves the file as it was, including any tags inserted above.
				Executor.warn(TAG, "Part content is null, do not replace, file=" + target.getPath());
				return;
			}
			newContent = newContent + new String(partContent, encoding);
			// The newline is added only when the content does not already end with one.
			if(newLineAfterContent && !newContent.endsWith("\n")){
				newContent = newContent + "\n";
			}
			// endIndex points at endTag, so the tag and everything after it are kept.
			newContent = newContent + content.substring(endIndex);
			
			FileUtils.write(target, newContent, encoding);
		}
	}

	public String getTagInsertMethod() {
		return tagInsertMethod;
	}



	public void setTagInsertMethod(String tagInsertMethod) {
		this.tagInsertMethod = tagInsertMethod;
	}



	public String getInsertStartTag() {
		return insertStartTag;
	}



	public void setInsertStartTag(String insertStartTag) {
		this.insertStartTag = insertStartTag;
	}



	public String getInsertEndTag() {
		return insertEndTag;
	}



	public void setInsertEndTag(String insertEndTag) {
		this.insertEndTag = insertEndTag;
	}



	public boolean isNewLineBeforeStartTag() {
		return newLineBeforeStartTag;
	}



	public void setNewLineBeforeStartTag(boolean newLineBeforeStartTag) {
		this.newLineBeforeStartTag = newLineBeforeStartTag;
	}



	public boolean isNewLineAfterEndTag() {
		return newLineAfterEndTag;
	}



	public void setNewLineAfterEndTag(boolean newLineAfterEndTag) {
		this.newLineAfterEndTag = newLineAfterEndTag;
	}



	public boolean isNewLineAfterContent() {
		return newLineAfterContent;
	}



	public void setNewLineAfterContent(boolean newLineAfterContent) {
		this.newLineAfterContent = newLineAfterContent;
	}

}
