/*
 * Builds a UIComponent from a name; RecordingUIComponentFactory wraps one to record creations.
 */
package telbedor.lang.ui;

public interface UIComponentFactory {

    UIComponent createUIComponent(String componentName);
}
