package telbedor.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

import telbedor.lang.actions.ActionContainer;
import telbedor.lang.util.UtilData;
import telbedor.swt.xwidgets.SimpleDraw2d;

/**
 * Builds SWT widgets from a composite thing under the Composite "parent" of the action context. The
 * widgets go into a new action context under their names, together with "parent". Thing types:
 * Composite (columns: the number of grid columns), Button (text; its action onSelection runs in the new
 * action context when it is clicked), Text (an input field, text the initial value), SimpleDraw2d
 * (fills its row and the free space) and ActionContainer (its actions, run through
 * ActionContainer.doAction).
 */
public class ThingCompositeCreator {
	Thing thing;
	ActionContext actionContext;
	Thing compositeThing;
	ActionContext newActionContext = new ActionContext();
	
	public ThingCompositeCreator(Thing thing, ActionContext actionContext) {
		this.thing = thing;
		this.actionContext = actionContext;
	}
	
	public void setCompositeThing(Thing compositeThing) {
		this.compositeThing = compositeThing;
	}
	
	public Object create() {
		Composite parent = (Composite) actionContext.getObject("parent");
		newActionContext.put("parent", parent);
		return create(parent, compositeThing);
	}
	
	Object create(Composite parent, Thing widgetThing) {
		String type = widgetThing.getThingName();
		Object widget = null;
		if("Composite".equals(type)) {
			Composite composite = new Composite(parent, SWT.NONE);
			int columns = UtilData.getInt(widgetThing.get("columns"), 1);
			composite.setLayout(new GridLayout(columns, false));
			for(Thing child : widgetThing.getChilds()) {
				create(composite, child);
			}
			widget = composite;
		}else if("Button".equals(type)) {
			Button button = new Button(parent, SWT.PUSH);
			button.setText(widgetThing.getString("text"));
			button.addListener(SWT.Selection, event -> widgetThing.doAction("onSelection", newActionContext));
			widget = button;
		}else if("Text".equals(type)) {
			Text text = new Text(parent, SWT.BORDER);
			text.setText(widgetThing.getString("text", ""));
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			widget = text;
		}else if("SimpleDraw2d".equals(type)) {
			SimpleDraw2d draw2d = new SimpleDraw2d(parent, widgetThing);
			int columns = ((GridLayout) parent.getLayout()).numColumns;
			draw2d.getImageCanvas().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, columns, 1));
			widget = draw2d;
		}else if("ActionContainer".equals(type)) {
			widget = new ActionContainer(widgetThing);
		}
		
		newActionContext.put(widgetThing.getMetadata().getName(), widget);
		return widget;
	}
	
	public ActionContext getNewActionContext() {
		return newActionContext;
	}
}
