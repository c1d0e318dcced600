/*
 * Implements DocInfo, and both the Javadoc and code accessors return null.
 */
package telbedor.lang.assist;

public class ConstructInfo implements DocInfo {
	@Override
	public String getJavaDoc() {
		return null;
	}
	
	@Override
	public String getJavaCode() {
		return null;
	}
}
