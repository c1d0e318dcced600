/*
 * Bytes-based file description whose content and parts come from a thing. Content is fetched
 * through the thing's getFileContent action on each call, while parts are created once from its
 * children.
 */
package telbedor.lang.tools.filegenerator.impl;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.tools.filegenerator.FilePart;

public class ThingBytesFileInfo extends BytesFileInfo{

	Thing thing;
	
	ActionContext actionContext;
	
	List<FilePart> filePartList = new ArrayList<FilePart>();
	
	public ThingBytesFileInfo(String path, int writeMethod, Thing thing, ActionContext actionContext) {
		super(path, writeMethod);
		this.thing = thing;
		this.actionContext = actionContext;
		
		// Only children whose create action returns a FilePart are kept; others are skipped.
		for(Thing child : thing.getChilds()){
			Object obj = child.doAction("create", actionContext);
			if(obj instanceof FilePart){
				filePartList.add((FilePart)obj);
			}
		}
	}

	@Override
	public byte[] getFileContent() {
		return (byte[]) thing.doAction("getFileContent", actionContext);
	}

	@Override
	public List<FilePart> getFileParts() {
		return filePartList;
	}

}
