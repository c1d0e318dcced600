/*
 * Produces a target file by copying a source file that the subclass supplies; length and stream
 * output also come straight from that source file.
 */
package telbedor.lang.tools.filegenerator.impl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

import telbedor.lang.executor.Executor;
import telbedor.lang.tools.filegenerator.FileInfo;

public abstract class FileFileInfo extends FileInfo {

	private static final String TAG = FileFileInfo.class.getName();
	
	public FileFileInfo(String path, int writeMethod) {
		super(path, writeMethod);
	}
	
	public abstract File getFile();

	@Override
	public long getLength() {
		// The length is read from the source file on disk, and java.io.File reports 0 for a file
		// that does not exist.
		return getFile().length();
	}

	@Override
	public void write(File targetDir) throws IOException {
		File targetFile = new File(targetDir, path);
		//write method 1 ignores existing files
		if(targetFile.exists() && writeMethod == 1){
			Executor.info(TAG, "Target file " + targetFile.getPath() + " exists, ignore");
			return;
		}
		
		// Every other write method, including 2, copies over an existing target in full; no parts
		// are applied here.
		File sourceFile = getFile();
		Executor.debug(TAG, "Copy " + sourceFile.getPath() + " to " + targetFile.getPath());
		
		FileUtils.copyFile(sourceFile, targetFile);
	}

	@Override
	public void write(OutputStream out) throws IOException {
		File sourceFile = getFile();
		Executor.debug(TAG, "Write file to output stream, file=" + sourceFile.getPath());
		
		FileUtils.copyFile(sourceFile, out);
	}
}
