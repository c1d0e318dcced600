package telbedor.lang.tools.filegenerator;

import java.io.File;
import java.io.IOException;

/**
 * A part of an existing file that is written in place, leaving the rest of the file as it is.
 */
public interface FilePart {
	void write(File target) throws IOException;
	
	/**
	 * The bytes of the part for the given target file.
	 */
	byte[] getContent(File targetFile);
}
