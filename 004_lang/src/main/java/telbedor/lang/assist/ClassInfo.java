/*
 * Implements DocInfo for a class, and each accessor, including getMethods, returns null.
 */
package telbedor.lang.assist;

public class ClassInfo implements DocInfo {
	public MethodInfo[] getMethods() {
		return null;
	}
	
	@Override
	public String getJavaDoc() {
		return null;
	}
	
	@Override
	public String getJavaCode() {
		return null;
	}
}
