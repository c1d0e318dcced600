/*
 * Compares reading a thing's attributes from its map with reading them from an array of name-value
 * pairs. It first sets up the world and registers a resource folder from each sibling project,
 * then loads one thing. It then times ten million random lookups each way and prints the elapsed
 * milliseconds.
 */
package telbedor.app.orgweb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javafx.util.Pair;

import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.executor.Executor;
import telbedor.lang.io.SystemIoRedirector;

public class TestMapArrayAttributes {
	private final static String TAG = TestMapArrayAttributes.class.getName();
	
	public static void main(String args[]) {
		try {
			File db = new File("./telbedor/databases/");
			if(!db.exists()){
				db.mkdirs();
			}
			World world = World.getInstance();
			world.init("./telbedor/");
			Thread.currentThread().setContextClassLoader(world.getClassLoader());
			SystemIoRedirector.init();
			
			File root = new File("../");
			for(File file : root.listFiles()){
				File resources = new File(file, "src/main/resources");
				if(resources.exists()){
					String name = file.getName();
					try{
						// A failure here is logged as the manager already existing, and the loop
						// goes on to the next folder.
						world.addFileThingManager(name, resources, false, false);
					}catch(Exception e){
						Executor.info(TAG, "Thing manager " + name  + " already exists.");
					}
				}
			}
			
			Thing thing = world.getThing("telbedor.app.server.dataobjects.Server");
			
			Map<String, Object> mapValues = thing.getAttributes();
			List<String> names = new ArrayList<String>(thing.getAttributes().keySet());
			// The array keeps the same order as names, so each index holds the pair for that name.
			Pair<String,Object>[] arrayValues = new Pair[names.size()];
			int index=0;
			for(String name : names){
				arrayValues[index] = new Pair<String, Object>(name, mapValues.get(name));
				index++;
			}
			
			int count = 10000000;
			Random r = new Random();
			
			long start = System.currentTimeMillis();
			for(int i=0; i<count; i++){
				// If the thing has no attributes, nextInt(0) throws IllegalArgumentException,
				// which the outer catch prints.
				String name = names.get(r.nextInt(names.size()));
				mapValues.get(name);
			}
			System.out.println("Map 读取" + count + ", 耗时：" + (System.currentTimeMillis() - start));
			
			start = System.currentTimeMillis();
			for(int i=0; i<count; i++){
				String name = names.get(r.nextInt(names.size()));
				// This is a linear scan that stops at the first key match. It always finds one,
				// since every name comes from the same keys.
				for(Pair<String,Object> arrayValue : arrayValues){
					if(arrayValue.getKey().equals(name)){
						break;
					}
				}
			}
			System.out.println("Array 读取" + count + ", 耗时：" + (System.currentTimeMillis() - start));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
