package telbedor.ide;

/**
 * Starts TelbeDorExplorer with the arguments passed in unchanged.
 */
public class TelbeDorExplorerRunner {
	public static void main(String[] args) {
		TelbeDorExplorer.main(args);
	}
}
