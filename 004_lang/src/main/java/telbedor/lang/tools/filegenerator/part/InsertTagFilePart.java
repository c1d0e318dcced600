/*
 * Inserts part content next to the first occurrence of a marker text in the target file,
 * optionally removing that marker. The file is read and written whole with the given encoding.
 * When the marker is absent, the file is left unchanged and only a log line is written.
 */
package telbedor.lang.tools.filegenerator.part;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import telbedor.lang.executor.Executor;
import telbedor.lang.tools.filegenerator.FilePart;

public abstract class InsertTagFilePart implements FilePart {
	
	private final String TAG = InsertTagFilePart.class.getName();
	
	protected String tagForInsert;
	
	protected boolean afterTag;
	
	protected String encoding;
	
	protected boolean removeTag;
	
	boolean newLineAfterContent;
	
	boolean nextLine;
	
	public InsertTagFilePart(String tagForInsert, boolean afterTag, boolean removeTag, String encoding){
		this.tagForInsert = tagForInsert;
		this.afterTag = afterTag;
		this.encoding = encoding;
		this.removeTag = removeTag;
	}
	
	@Override
	public void write(File target) throws IOException {
		String content = FileUtils.readFileToString(target, encoding);
		int index = content.indexOf(tagForInsert);
		
		if(index != -1){
			if(afterTag){
				// With afterTag, the insertion point moves past the marker, so the marker stays
				// before the new content.
				index = index + tagForInsert.length();
			}
			Executor.info(TAG, "Insert content at " + index);
			String newContent = content.substring(0, index);
			if(nextLine){
				newContent = newContent + "\n";
			}
			newContent = newContent + new String(getContent(target), encoding);
			if(newLineAfterContent){
				newContent = newContent + "\n";
			}
			newContent = newContent + content.substring(index);
			
			// Example: content "ab#c" with tag "#", inserting "X" before the tag, gives newContent
			// "abX#c"; the index is 5 - (4 - 2) = 3, the tag's position, so the result is "abXc".
			if(removeTag){
				//when inserted before the tag, the tag follows the inserted content
				index = afterTag ? content.indexOf(tagForInsert) : newContent.length() - (content.length() - index);
				newContent = newContent.substring(0, index) +  newContent.substring(index + tagForInsert.length());
			}
			
			FileUtils.write(target, newContent, encoding);
		}else{
			Executor.info(TAG, "Can not insert file, tag for insert not found, file=" + target.getPath() + ", tagForInsert=" + tagForInsert);
		}
	}

	public void setNewLineAfterContent(boolean newLineAfterContent) {
		this.newLineAfterContent = newLineAfterContent;
	}

	public void setNextLine(boolean nextLine) {
		this.nextLine = nextLine;
	}

}
