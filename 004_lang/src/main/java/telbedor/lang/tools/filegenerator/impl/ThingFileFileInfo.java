/*
 * File-copy description whose source file comes from the thing's getFile action, evaluated again
 * on each call in the stored action context.
 */
package telbedor.lang.tools.filegenerator.impl;

import java.io.File;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class ThingFileFileInfo extends FileFileInfo{

	Thing thing;
	
	ActionContext actionContext;
	
	public ThingFileFileInfo(String path, int writeMethod, Thing thing, ActionContext actionContext) {
		super(path, writeMethod);
		this.thing = thing;
		this.actionContext = actionContext;
	}

	@Override
	public File getFile() {
		return (File) thing.doAction("getFile", actionContext);
	}

}
