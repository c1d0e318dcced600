package telbedor.lang.util;

/**
 * Conversions of loosely typed values (thing attributes, parsed JSON) with a default for null.
 */
public class UtilData {
	/**
	 * A Boolean as it is, a String when it is "true" (any case), a Number when it is not 0, else
	 * false.
	 */
	public static boolean isTrue(Object value) {
		if(value instanceof Boolean) {
			return (Boolean) value;
		}else if(value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}else if(value instanceof String) {
			return "true".equalsIgnoreCase(((String) value).trim());
		}else {
			return false;
		}
	}
	
	public static int getInt(Object value, int defaultValue) {
		if(value instanceof Number) {
			return ((Number) value).intValue();
		}
		
		String str = getString(value, "").trim();
		if(str.isEmpty()) {
			return defaultValue;
		}
		return (int) Double.parseDouble(str);
	}
	
	public static double getDouble(Object value, double defaultValue) {
		if(value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		
		String str = getString(value, "").trim();
		if(str.isEmpty()) {
			return defaultValue;
		}
		return Double.parseDouble(str);
	}
	
	public static String getString(Object value, String defaultValue) {
		return value == null ? defaultValue : String.valueOf(value);
	}
}
