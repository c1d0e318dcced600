package telbedor.lang.tools.filegenerator;

import java.io.IOException;
import java.util.List;

/**
 * Writes a set of files described by file infos.
 */
public interface FileGenerator {
	void generate() throws IOException;
	
	List<FileInfo> getFileInfo();
}
