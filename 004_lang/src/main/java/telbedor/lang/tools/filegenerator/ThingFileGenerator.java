/*
 * Builds a list of file descriptions from a thing's children and writes them under one root
 * directory. The constructor resolves that directory and collects the descriptions, so the list is
 * fixed after construction. generate writes each entry in list order, and clearDirectory can empty
 * the root first.
 */
package telbedor.lang.tools.filegenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

public class ThingFileGenerator implements FileGenerator{

	Thing thing;
	
	ActionContext actionContext;
	
	File rootDir;
	
	List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
	
	public ThingFileGenerator(Thing thing, ActionContext actionContext){
		this.thing = thing;
		this.actionContext = actionContext;
		
		rootDir = (File) thing.doAction("getRootDir", actionContext);
		if(rootDir == null){
			// When the thing's getRootDir action gives no directory, work/temp/<thing name>/ under
			// the world path is used and created.
			rootDir = new File(World.getInstance().getPath() + "/work/temp/" + thing.getMetadata().getName() + "/");
			rootDir.mkdirs();
		}
		
		for(Thing child : thing.getChilds()){
			Object obj = child.doAction("create", actionContext, new Object[]{"fileInfoList", fileInfoList, "folder", ""});
			if(obj instanceof FileInfo){
				fileInfoList.add((FileInfo)obj);
			}
		}
	}
	
	public File getRootDir() {
		return rootDir;
	}
	
	public void clearDirectory() throws IOException{
		for(File file : rootDir.listFiles()){
			if(file.isDirectory()){
				FileUtils.deleteDirectory(file);
			}else{
				file.delete();
			}
		}
	}
	
	@Override
	public void generate() throws IOException {
		for(FileInfo fileInfo : fileInfoList){
			fileInfo.write(rootDir);
		}
	}

	@Override
	public List<FileInfo> getFileInfo() {
		return fileInfoList;
	}

}
