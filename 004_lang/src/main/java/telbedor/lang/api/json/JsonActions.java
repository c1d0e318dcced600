/*
 * Declares an empty JsonActions class with no members or behaviour.
 */
package telbedor.lang.api.json;

public class JsonActions {
	
}
