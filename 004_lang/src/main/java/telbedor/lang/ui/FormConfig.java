/*
 * Read-only holder of a form's title, button labels and fields; with getters only, its
 * package-private fields are set from this package or by reflection.
 */
package telbedor.lang.ui;

import java.util.List;

/**
 * 表单的配置：标题、按钮文字和字段，可以由JSON数据生成。
 */
public class FormConfig {
	String title;
	String submitLabel;
	String cancelLabel;
	List<FormField> fields;
	
	public String getTitle() {
		return title;
	}
	
	public String getSubmitLabel() {
		return submitLabel;
	}
	
	public String getCancelLabel() {
		return cancelLabel;
	}
	
	public List<FormField> getFields() {
		return fields;
	}
}
