/*
 * Start/end tag part whose content comes from the thing's getContent action at write time, with
 * the target file passed as targetFile.
 */
package telbedor.lang.tools.filegenerator.part;

import java.io.File;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class ThingStartEndTagFilePart extends StartEndTagFilePart{

	Thing thing;
	
	ActionContext actionContext;
	
	public ThingStartEndTagFilePart(String startTag, String endTag, boolean insertTagIfNotExists, String encoding, boolean nextLine, Thing thing, ActionContext actionContext ) {
		super(startTag, endTag, encoding, nextLine);
		setInsertTagIfNotExists(insertTagIfNotExists);
		
		this.thing = thing;
		this.actionContext = actionContext;
		
		// insertContent is read once at construction; a null result keeps the default
		// startTag+endTag insertion.
		this.insertContent = (String) thing.doAction("getInsertContent", actionContext);
	}

	@Override
	public byte[] getContent(File targetFile) {
		return (byte[]) thing.doAction("getContent", actionContext, new Object[]{"targetFile", targetFile});
	}

}
