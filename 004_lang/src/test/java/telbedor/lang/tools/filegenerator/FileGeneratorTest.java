package telbedor.lang.tools.filegenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class FileGeneratorTest {

	@TempDir
	Path dir;

	@Test
	public void writesWholeFileThenEditsItByParts() throws Exception {
		String p = "telbedor.lang.tools.filegenerator.";
		Thing generator = new Thing();
		generator.parseXML("<FileGenerator name=\"site\" descriptors=\"" + p + "FileGenerator\">"
			+ "<BytesFile name=\"page\" descriptors=\"" + p + "BytesFile\" path=\"web/page.txt\" writeMethod=\"2\""
			+ " content=\"title //end&#10;[menu]&#10;//begin&#10;old&#10;//end&#10;\">"
			+ "<AppendPart name=\"footer\" descriptors=\"" + p + "AppendPart\" content=\"footer&#10;\"/>"
			+ "<InsertTagPart name=\"menu\" descriptors=\"" + p + "InsertTagPart\" tagForInsert=\"[menu]\" content=\"home&#10;\"/>"
			+ "<StartEndTagPart name=\"body\" descriptors=\"" + p + "StartEndTagPart\" startTag=\"//begin\" endTag=\"//end\" content=\"new&#10;\"/>"
			+ "</BytesFile></FileGenerator>");
		generator.set("rootDir", dir.toString());
		ActionContext actionContext = new ActionContext();

		File root = (File) generator.doAction("run", actionContext);
		Path page = root.toPath().resolve("web/page.txt");
		assertEquals("title //end\n[menu]\n//begin\nold\n//end\n", Files.readString(page));

		generator.doAction("run", actionContext);
		assertEquals("title //end\nhome\n[menu]\n//begin\nnew\n//end\nfooter\n", Files.readString(page));
	}

	@Test
	public void insertsMissingTagsBetweenMarkers() throws Exception {
		String p = "telbedor.lang.tools.filegenerator.";
		Path page = dir.resolve("page.txt");
		Files.writeString(page, "head\n<s>\nold\n<e>\n");
		Thing generator = new Thing();
		generator.parseXML("<FileGenerator name=\"site\" descriptors=\"" + p + "FileGenerator\">"
			+ "<BytesFile name=\"page\" descriptors=\"" + p + "BytesFile\" path=\"page.txt\" writeMethod=\"2\">"
			+ "<StartEndTagPart name=\"body\" descriptors=\"" + p + "StartEndTagPart\" startTag=\"//begin\" endTag=\"//end\""
			+ " insertTagIfNotExists=\"true\" tagInsertMethod=\"between\" insertStartTag=\"&lt;s&gt;\" insertEndTag=\"&lt;e&gt;\""
			+ " newLineAfterEndTag=\"true\" content=\"new&#10;\"/>"
			+ "</BytesFile></FileGenerator>");
		generator.set("rootDir", dir.toString());

		generator.doAction("run", new ActionContext());
		assertEquals("head\n<s>\n//begin\nnew\n//end\n<e>\n", Files.readString(page));
	}
}
