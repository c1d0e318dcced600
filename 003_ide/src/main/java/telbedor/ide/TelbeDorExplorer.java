package telbedor.ide;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;
import org.xmeta.util.ExceptionUtil;

import telbedor.lang.executor.Executor;
import telbedor.lang.io.SystemIoRedirector;
import telbedor.lang.stage.StageManager;

/**
 * The IDE: a window with the tree of the registered things, where the chosen thing's action `run`
 * runs and its result shows.
 */
public class TelbeDorExplorer {
	private static final String TAG = TelbeDorExplorer.class.getName();
	
	/** The module resource directories registered as thing managers. */
	private static final List<File> resourceDirs = Collections.synchronizedList(new ArrayList<File>());
	
	/**
	 * Inits the world at the home of the setting telbedor.home (default ./telbedor/), registers the
	 * resources of the modules beside or below the working directory as thing managers (the class
	 * path's resources are found anyway) and starts the auto-start stages. Makes no Display.
	 */
	public static void initEngine() {
		String home = System.getProperty("telbedor.home", "./telbedor/");
		File db = new File(home, "databases");
		if(!db.exists()){
			db.mkdirs();
		}
		World world = World.getInstance();
		world.init(home);
		Thread.currentThread().setContextClassLoader(world.getClassLoader());
		SystemIoRedirector.init();
		
		for(File root : new File[] {new File("."), new File("..")}) {
			File[] files = root.listFiles();
			if(files == null) {
				continue;
			}
			for(File file : files){
				File resources = new File(file, "src/main/resources");
				if(resources.exists()){
					String name = file.getName();
					try{
						world.addFileThingManager(name, resources, false, false);
						resourceDirs.add(resources);
					}catch(Exception e){
						Executor.info(TAG, "Thing manager " + name  + " already exists.");
					}
				}
			}
		}
		
		StageManager.autoStart(new ActionContext());
	}
	
	public static void main(String[] args) {
		Display display = new Display();
		initEngine();
		
		Shell shell = new Shell(display);
		shell.setText("TelbeDor Explorer");
		shell.setLayout(new GridLayout(2, false));
		Tree tree = new Tree(shell, SWT.BORDER | SWT.SINGLE);
		GridData treeData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 2);
		treeData.widthHint = 380;
		tree.setLayoutData(treeData);
		for(String path : getThingPaths()) {
			addItem(tree, path);
		}
		Button runButton = new Button(shell, SWT.PUSH);
		runButton.setText("Run");
		Text resultText = new Text(shell, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
		resultText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		runButton.addListener(SWT.Selection, e -> {
			TreeItem[] items = tree.getSelection();
			if(items.length > 0 && items[0].getData() != null) {
				resultText.setText(run((String) items[0].getData()));
			}
		});
		
		shell.setSize(1000, 700);
		shell.open();
		while(!shell.isDisposed()) {
			if(!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
	
	/** Runs the action `run` of the thing and gives its result as text, or the error. */
	static String run(String path) {
		try {
			Thing thing = World.getInstance().getThing(path);
			if(thing == null) {
				return "Thing not found: " + path;
			}
			return String.valueOf(thing.doAction("run", new ActionContext()));
		}catch(Throwable t) {
			Executor.warn(TAG, "Run thing exception, path=" + path, t);
			return ExceptionUtil.toString(t);
		}
	}
	
	/** The paths of the thing files in the registered resource directories, the class path directories and _local. */
	static Set<String> getThingPaths() {
		Set<String> paths = new TreeSet<String>();
		List<File> roots = new ArrayList<File>(resourceDirs);
		try {
			Enumeration<URL> urls = World.getInstance().getClassLoader().getResources("");
			while(urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if("file".equals(url.getProtocol())) {
					roots.add(new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)));
				}
			}
		}catch(IOException e) {
			Executor.warn(TAG, "Can not list the class path directories", e);
		}
		for(File root : roots) {
			addPaths(root, root, paths);
		}
		File home = new File(World.getInstance().getPath());
		addPaths(home, new File(home, "_local"), paths);
		return paths;
	}
	
	private static void addPaths(File root, File dir, Set<String> paths) {
		if(!dir.isDirectory()) {
			return;
		}
		Path rootPath = root.toPath();
		try(Stream<Path> stream = Files.walk(dir.toPath())) {
			stream.filter(p -> p.toString().endsWith(".xml")).forEach(p -> {
				String rel = rootPath.relativize(p).toString().replace(File.separatorChar, '/');
				paths.add(rel.substring(0, rel.length() - 4).replace('/', '.'));
			});
		}catch(IOException e) {
			Executor.warn(TAG, "Can not list thing files, dir=" + dir, e);
		}
	}
	
	/** Adds the path to the tree, one item per segment; the last item holds the path. */
	private static void addItem(Tree tree, String path) {
		TreeItem item = null;
		for(String name : path.split("\\.")) {
			TreeItem found = null;
			for(TreeItem child : item == null ? tree.getItems() : item.getItems()) {
				if(child.getText().equals(name)) {
					found = child;
					break;
				}
			}
			if(found == null) {
				found = item == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(item, SWT.NONE);
				found.setText(name);
			}
			item = found;
		}
		item.setData(path);
	}
}
