/*
 * Read-only description of one form field, from its display texts and default value to its choice
 * options; its package-private fields are set from this package or by reflection.
 */
package telbedor.lang.ui;

import java.util.List;

/**
 * 表单中的一个字段，可以由JSON数据生成。
 */
public class FormField {
	/**
	 * TEXT is the only constant, so getType returns TEXT or null.
	 */
	public static enum Type {
		TEXT
	}
	
	String name;
	String label;
	Type type;
	boolean required;
	Object defaultValue;
	String placeholder;
	List<SelectOption> options;
	String description;
	
	public String getName() {
		return name;
	}
	
	public String getLabel() {
		return label;
	}
	
	public Type getType() {
		return type;
	}
	
	public boolean isRequired() {
		return required;
	}
	
	public Object getDefaultValue() {
		return defaultValue;
	}
	
	public String getPlaceholder() {
		return placeholder;
	}
	
	public List<SelectOption> getOptions() {
		return options;
	}
	
	public String getDescription() {
		return description;
	}
}
