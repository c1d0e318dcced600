/*
 * Marker-insertion part whose bytes come from the thing's getContent action, called with the
 * target file as targetFile each time the part is written. Marker, position and removal are fixed
 * at construction.
 */
package telbedor.lang.tools.filegenerator.part;

import java.io.File;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class ThingInsertTagFilePart extends InsertTagFilePart{

	Thing thing;
	
	ActionContext actionContext;
	
	public ThingInsertTagFilePart(String tagForInsert, boolean afterTag, boolean removeTag, String encoding, Thing thing, ActionContext actionContext) {
		super(tagForInsert, afterTag, removeTag, encoding);
		this.thing = thing;
		this.actionContext = actionContext;
	}

	@Override
	public byte[] getContent(File targetFile) {
		return (byte[]) thing.doAction("getContent", actionContext, new Object[]{"targetFile", targetFile});
	}

}
