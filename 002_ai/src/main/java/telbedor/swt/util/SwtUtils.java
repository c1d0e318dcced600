package telbedor.swt.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.xmeta.ActionContext;

public class SwtUtils {
	/**
	 * Draws the image into the box x, y, width, height. With the style "center" the image keeps its
	 * size and is centred in the box, otherwise it is stretched to fill the box.
	 */
	public static void drawImage(GC gc, Image image, int x, int y, int width, int height, String imageStyle) {
		Rectangle bounds = image.getBounds();
		if("center".equals(imageStyle)) {
			gc.drawImage(image, x + (width - bounds.width) / 2, y + (height - bounds.height) / 2);
		}else {
			gc.drawImage(image, 0, 0, bounds.width, bounds.height, x, y, width, height);
		}
	}
	
	/**
	 * Action: shows the message in a dialog over the shell of the control "parent".
	 */
	public static void showMessage(ActionContext actionContext) {
		Control parent = (Control) actionContext.getObject("parent");
		String message = (String) actionContext.getObject("message");
		
		MessageBox box = new MessageBox(parent.getShell(), SWT.ICON_INFORMATION | SWT.OK);
		box.setMessage(String.valueOf(message));
		box.open();
	}
	
	/**
	 * Action: shows the stack trace of the exception in a dialog over the shell of the control "parent".
	 */
	public static void showException(ActionContext actionContext) {
		Control parent = (Control) actionContext.getObject("parent");
		Throwable exception = (Throwable) actionContext.getObject("exception");
		
		StringWriter sw = new StringWriter();
		exception.printStackTrace(new PrintWriter(sw));
		MessageBox box = new MessageBox(parent.getShell(), SWT.ICON_ERROR | SWT.OK);
		box.setMessage(sw.toString());
		box.open();
	}
}
