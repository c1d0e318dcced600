/*
 * Read-only choice for a select field; UiEvents keeps only its value and label, with the value
 * standing in for a null label.
 */
package telbedor.lang.ui;

/**
 * 单选或多选中的一个选项，可以由JSON数据生成。
 */
public class SelectOption {
	String value;
	String label;
	String description;
	String icon;
	boolean disabled;
	
	public String getValue() {
		return value;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public boolean isDisabled() {
		return disabled;
	}
}
