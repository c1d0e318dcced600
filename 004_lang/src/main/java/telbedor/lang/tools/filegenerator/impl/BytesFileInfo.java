/*
 * Writes a file from an in-memory byte array, choosing what to do by write method when the target
 * already exists. Subclasses supply the bytes and the parts. write(File) resolves path against the
 * target directory, and for an existing file it applies the parts (2), overwrites (0) or leaves
 * the file alone (1).
 */
package telbedor.lang.tools.filegenerator.impl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;

import telbedor.lang.executor.Executor;
import telbedor.lang.tools.filegenerator.FileInfo;
import telbedor.lang.tools.filegenerator.FilePart;

public abstract class BytesFileInfo extends FileInfo {

	private static final String TAG = BytesFileInfo.class.getName();
	
	public BytesFileInfo(String path, int writeMethod) {
		super(path, writeMethod);
	}
	
	public abstract byte[] getFileContent();
	
	@Override
	public long getLength() {
		// No content counts as length 0, as write allows a null content.
		byte[] content = getFileContent();
		return content == null ? 0 : content.length;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		Executor.info(TAG, "Write content to output stream");
		
		out.write(getFileContent());
	}

	@Override
	public void write(File targetDir) throws IOException {
		File targetFile = new File(targetDir, path);
		Executor.info(TAG, "Write file " + targetFile.getPath());
		
		if(targetFile.exists()){
			// Any write method other than 0, 1 or 2 leaves an existing file unchanged.
			switch(getWriteMethod()){
				case 2://write file parts
					Executor.debug(TAG, "File exists, write file parts, file=" + targetFile.getPath());
					// Parts edit the existing file in place and in list order, so a later part
					// sees the edits made by earlier ones.
					List<FilePart> filePartList = getFileParts();
					if(filePartList != null){
						for(FilePart filePart : filePartList){
							filePart.write(targetFile);
						}
					}
					break;
				case 0://overwrite
					byte[] content = getFileContent();
					// Null content keeps the existing file as it is rather than emptying it.
					if(content != null){
						Executor.debug(TAG, "File exists, overwrite, file=" + targetFile.getPath());
						FileUtils.writeByteArrayToFile(targetFile, getFileContent());
					}else{
						Executor.debug(TAG, "File exists, can not over write, no content,  file=" + targetFile.getPath());
					}
					break;
				case 1://ignore
					Executor.debug(TAG, "File exists, ignore, file=" + targetFile.getPath());
					break;
			}
			
		}else{
			byte[] content = getFileContent();
			// A missing file is always created from the full content, whatever the write method;
			// parts are never applied to a newly created file.
			if(content != null){
				FileUtils.writeByteArrayToFile(targetFile, getFileContent());
			}else{
				Executor.warn(TAG, "Can not create file, no content, file=" + targetFile.getPath());
			}
		}
	}
	
	/**
	 * 获取文件中部分内容生成信息
	 */
	public abstract List<FilePart> getFileParts();
}
