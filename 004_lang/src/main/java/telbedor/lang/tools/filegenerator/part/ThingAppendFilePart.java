/*
 * Append part whose content comes from the thing's getContent action, which receives the target
 * file as the targetFile parameter.
 */
package telbedor.lang.tools.filegenerator.part;

import java.io.File;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class ThingAppendFilePart extends AppendFilePart {

	Thing thing;
	
	ActionContext actionContext;
	
	public ThingAppendFilePart(Thing thing, ActionContext actionContext){
		this.thing = thing;
		this.actionContext = actionContext;
	}
	
	@Override
	public byte[] getContent(File targetFile) {
		return (byte[]) thing.doAction("getContent", actionContext, new Object[]{"targetFile", targetFile});
	}

}
