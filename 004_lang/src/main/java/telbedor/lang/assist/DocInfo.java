/*
 * Declares accessors for an element's Javadoc text and Java code.
 */
package telbedor.lang.assist;

public interface DocInfo {
	String getJavaDoc();
	String getJavaCode();
}
