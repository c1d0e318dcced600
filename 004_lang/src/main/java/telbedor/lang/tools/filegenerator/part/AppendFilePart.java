/*
 * Appends the part content to the end of the target file.
 */
package telbedor.lang.tools.filegenerator.part;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import telbedor.lang.tools.filegenerator.FilePart;

public abstract class AppendFilePart implements FilePart {

	@Override
	public void write(File target) throws IOException {
		try(RandomAccessFile rf = new RandomAccessFile(target, "rw")){
			// Seeking to the length makes the write append instead of overwriting from offset 0.
			rf.seek(rf.length());
			rf.write(getContent(target));
		}
	}
}
