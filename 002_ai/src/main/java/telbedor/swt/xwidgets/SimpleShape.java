/*
 * Draws one rectangle or oval on the SimpleDraw2d canvas at each paint and tracks whether it is
 * selected. Position, size, alpha and keepSelected are read from the thing once, in the
 * constructor. Background colour and fill are read again on every draw. moveBy writes x and y back
 * to the thing, so shapes rebuilt from it by setShapes keep their new place.
 */
package telbedor.swt.xwidgets;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.xmeta.Thing;

import telbedor.lang.util.UtilData;

/**
 * A rectangle or an oval of a SimpleDraw2d, made from a thing of telbedor.swt.xwidgets.SimpleShapes/@Rectangle
 * or @Oval (the type name picks the figure) with the attributes x, y, width, height, fill, alpha (0-255),
 * background (#RRGGBB) and keepSelected (stays selected when another shape is chosen).
 */
public class SimpleShape {
	SimpleDraw2d draw2d;
	Thing thing;
	int x;
	int y;
	int width;
	int height;
	int alpha;
	boolean keepSelected;
	boolean selected;
	Map<String, Object> datas = new HashMap<String, Object>();
	
	SimpleShape(SimpleDraw2d draw2d, Thing thing) {
		this.draw2d = draw2d;
		this.thing = thing;
		x = UtilData.getInt(thing.get("x"), 0);
		y = UtilData.getInt(thing.get("y"), 0);
		width = UtilData.getInt(thing.get("width"), 0);
		height = UtilData.getInt(thing.get("height"), 0);
		// Without an alpha attribute the shape is opaque (255).
		alpha = UtilData.getInt(thing.get("alpha"), 255);
		keepSelected = UtilData.isTrue(thing.get("keepSelected"));
	}
	
	public void draw(Display display, GC gc) {
		// The colour must be "#" and six hex digits. For example, "#FF8000" gives RGB 255, 128, 0.
		// A shorter string throws StringIndexOutOfBoundsException, and non-hex digits throw
		// NumberFormatException.
		String background = UtilData.getString(thing.get("background"), "#000000");
		Color color = new Color(display, new RGB(Integer.parseInt(background.substring(1, 3), 16),
				Integer.parseInt(background.substring(3, 5), 16), Integer.parseInt(background.substring(5, 7), 16)));
		boolean oval = "Oval".equals(thing.getThingName());
		gc.setAlpha(alpha);
		if(UtilData.isTrue(thing.get("fill"))) {
			gc.setBackground(color);
			if(oval) {
				gc.fillOval(x, y, width, height);
			}else {
				gc.fillRectangle(x, y, width, height);
			}
		}else {
			gc.setForeground(color);
			if(oval) {
				gc.drawOval(x, y, width, height);
			}else {
				gc.drawRectangle(x, y, width, height);
			}
		}
		// Resets the GC alpha so the selection frame and later drawing are not faded.
		gc.setAlpha(255);
		// A new Color is made on each draw, so it is disposed here to free its OS resource.
		color.dispose();
		
		if(selected) {
			gc.setForeground(display.getSystemColor(SWT.COLOR_BLUE));
			gc.setLineStyle(SWT.LINE_DASH);
			gc.drawRectangle(x, y, width, height);
			gc.setLineStyle(SWT.LINE_SOLID);
		}
	}
	
	boolean contains(int px, int py) {
		// Edges count as inside. With x 10 and width 20, px from 10 to 30 hits.
		return px >= x && px <= x + width && py >= y && py <= y + height;
	}
	
	void moveBy(int dx, int dy) {
		x += dx;
		y += dy;
		thing.set("x", x);
		thing.set("y", y);
	}
	
	public void setData(String key, Object value) {
		datas.put(key, value);
	}
	
	public Object getData(String key) {
		return datas.get(key);
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Sets the selection, and repaints the canvas when redraw is true.
	 */
	public void setSelected(boolean selected, boolean redraw) {
		this.selected = selected;
		// SimpleDraw2d.select passes false for every shape and redraws once after its loop.
		if(redraw) {
			draw2d.getImageCanvas().redraw();
		}
	}
	
	public void setSelected(boolean selected) {
		setSelected(selected, true);
	}
	
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
	
	public void setKeepSelected(boolean keepSelected) {
		this.keepSelected = keepSelected;
	}
}
