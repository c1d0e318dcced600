package telbedor.lang.tools.filegenerator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One file to generate. path is relative to the target directory. writeMethod tells what to do
 * when the file already exists: 0 overwrite, 1 keep it, 2 write only the file parts.
 */
public abstract class FileInfo {
	protected String path;
	
	protected int writeMethod;
	
	public FileInfo(String path, int writeMethod){
		this.path = path;
		this.writeMethod = writeMethod;
	}
	
	public int getWriteMethod() {
		return writeMethod;
	}
	
	public abstract long getLength();
	
	public abstract void write(OutputStream out) throws IOException;
	
	public abstract void write(File targetDir) throws IOException;
}
