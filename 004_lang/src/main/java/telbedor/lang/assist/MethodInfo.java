/*
 * Implements DocInfo with no content: both its Javadoc and its code come back null.
 */
package telbedor.lang.assist;

public class MethodInfo implements DocInfo {
	@Override
	public String getJavaDoc() {
		return null;
	}
	
	@Override
	public String getJavaCode() {
		return null;
	}
}
