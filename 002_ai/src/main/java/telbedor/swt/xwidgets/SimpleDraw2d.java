package telbedor.swt.xwidgets;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.xmeta.Thing;

import telbedor.swt.util.SwtUtils;

/**
 * A canvas showing a background image at its own size with shapes over it. A shape is chosen by a
 * click and moved by dragging it. The thing of the widget gives imageStyle, the style the background
 * is drawn with (see SwtUtils.drawImage).
 */
public class SimpleDraw2d {
	Thing thing;
	Canvas canvas;
	Image backgroundImage;
	Thing shapesThing;
	List<SimpleShape> shapes = new ArrayList<SimpleShape>();
	SimpleShape dragShape;
	int dragX;
	int dragY;
	
	public SimpleDraw2d(Composite parent, Thing thing) {
		this.thing = thing;
		canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED | SWT.BORDER);
		canvas.addPaintListener(e -> {
			if(backgroundImage != null && !backgroundImage.isDisposed()) {
				Rectangle bounds = backgroundImage.getBounds();
				SwtUtils.drawImage(e.gc, backgroundImage, 0, 0, bounds.width, bounds.height, thing.getString("imageStyle"));
			}
			for(SimpleShape shape : shapes) {
				shape.draw(canvas.getDisplay(), e.gc);
			}
		});
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				dragShape = null;
				for(int i = shapes.size() - 1; i >= 0; i--) {
					if(shapes.get(i).contains(e.x, e.y)) {
						dragShape = shapes.get(i);
						break;
					}
				}
				select(dragShape);
				dragX = e.x;
				dragY = e.y;
			}
			
			@Override
			public void mouseUp(MouseEvent e) {
				dragShape = null;
			}
		});
		canvas.addMouseMoveListener(e -> {
			if(dragShape != null) {
				dragShape.moveBy(e.x - dragX, e.y - dragY);
				dragX = e.x;
				dragY = e.y;
				canvas.redraw();
			}
		});
	}
	
	/**
	 * Selects the shape (none when null); the others lose their selection unless they keep it.
	 */
	void select(SimpleShape selected) {
		for(SimpleShape shape : shapes) {
			if(shape == selected) {
				shape.setSelected(true, false);
			}else if(!shape.keepSelected) {
				shape.setSelected(false, false);
			}
		}
		canvas.redraw();
	}
	
	public Thing getThing() {
		return thing;
	}
	
	public Canvas getImageCanvas() {
		return canvas;
	}
	
	/**
	 * Shows the shapes of the thing, one for each child.
	 */
	public void setShapes(Thing shapesThing) {
		this.shapesThing = shapesThing;
		shapes.clear();
		for(Thing child : shapesThing.getChilds()) {
			shapes.add(new SimpleShape(this, child));
		}
		canvas.redraw();
	}
	
	public List<SimpleShape> getShapes() {
		return shapes;
	}
	
	/**
	 * Adds a shape made from the thing to the shapes and selects it, so that the user places it by
	 * dragging it. Returns the shape at once.
	 */
	public SimpleShape beginInsertShape(Thing shapeThing) {
		shapesThing.addChild(shapeThing);
		SimpleShape shape = new SimpleShape(this, shapeThing);
		shapes.add(shape);
		select(shape);
		return shape;
	}
	
	public Image getBackgroundImage() {
		return backgroundImage;
	}
	
	public void setBackgroundImage(Image image) {
		this.backgroundImage = image;
		canvas.redraw();
	}
	
	/**
	 * Loads the background image from the url.
	 */
	public void setBackgroundImage(String url) throws Exception {
		try(InputStream in = new URL(url).openStream()) {
			setBackgroundImage(new Image(canvas.getDisplay(), in));
		}
	}
}
