/*
 * Lets a user load a picture into a SimpleDraw2d canvas, draw translucent mask shapes over it,
 * export the picture and a matching mask as PNG files, and ask an ImageService for new images. The
 * static create builds the widgets from a prototype composite, builds the editor on the new action
 * context, injects the service and registers the editor under the thing's name. Requests go out
 * through createImage, and results come back on the listener callbacks, which move to the UI
 * thread with asyncExec before touching widgets. Shapes tagged with IS_MASK are left out of
 * generateImage and are the only shapes generateMaskImage draws.
 */
package telbedor.ai.swt;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.actions.ActionContainer;
import telbedor.lang.ai.chat.ImageUrl;
import telbedor.lang.ai.image.CreateImageRequest;
import telbedor.lang.ai.image.ImageError;
import telbedor.lang.ai.image.ImageListener;
import telbedor.lang.ai.image.ImageRequest;
import telbedor.lang.ai.image.ImageResponse;
import telbedor.lang.ai.image.ImageService;
import telbedor.swt.util.SwtUtils;
import telbedor.swt.util.ThingCompositeCreator;
import telbedor.swt.xwidgets.SimpleDraw2d;
import telbedor.swt.xwidgets.SimpleShape;

/**
 * 此工具类把侧部用于编辑图片的内容独立出来了
 *
 */
public class ImageEditor implements ImageListener{
	/**
	 * Shape data key that marks a mask shape; only the presence of a Boolean value is tested,
	 * never its value.
	 */
	private static final String IS_MASK = "__image_editor_mask__";
	
	SimpleDraw2d simpleDraw2d;
	Thing thing;
	ActionContext actionContext;
	ActionContext editorContext;
	ImageService imageService;
	
	Button generateImageButton;
	Button editImageButton;
	
	ActionContainer actions;
	
	/**
	 * The buttons and the action container are looked up by name in editorContext, so the
	 * prototype must have created them; every later method that touches a button or the actions
	 * depends on these lookups.
	 */
	public ImageEditor(Thing thing, ActionContext actionContext, ActionContext editorContext, SimpleDraw2d simpleDraw2d){
		this.simpleDraw2d = simpleDraw2d;
		this.thing = thing;
		this.actionContext = actionContext;
		this.editorContext = editorContext;
		
		generateImageButton = (Button) editorContext.getObject("generateImageButton");
		editImageButton = (Button) editorContext.getObject("editImageButton");
		actions = (ActionContainer) editorContext.getObject("actions");
		
		simpleDraw2d.setShapes(new Thing());
	}
	
	/**
	 * Moves the listener from the old service to the new one so callbacks from a replaced service
	 * no longer reach this editor; passing null disables both buttons.
	 */
	public void setImageService(ImageService imageService) {
		if(this.imageService != null) this.imageService.removeListener(this);
		this.imageService = imageService;
		if(this.imageService != null) this.imageService.addListener(this);
		checkButtonStatus();
	}
	
	void checkButtonStatus(){
		//检查按钮状态
		generateImageButton.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if(imageService == null){
					generateImageButton.setEnabled(false);
					editImageButton.setEnabled(false);
				}else{
					generateImageButton.setEnabled(true);
					editImageButton.setEnabled(true);
				}
			}
		});
	}
	
	public ImageService getImageService() {
		return imageService;
	}
	
	public Thing getOpenAIService(){
		return World.getInstance().getThing("_local.telbedor.config.OpenAiService");
	}
	
	/**
	 * Pads the picture to a square, then shrinks it to at most 1024 pixels a side; for example
	 * 2000x1500 becomes 2000x2000 with the picture drawn at y 250, then 1024x1024.
	 */
	public void setImage(String filename){
		Display display = simpleDraw2d.getImageCanvas().getDisplay();
		Image image = new Image(display, filename);
		
		//确保是正方形的，如果不是则自动添加到画布中间
		int width = image.getImageData().width;
		int height = image.getImageData().height;
		if(width > height){
			Image newImage = new Image(display, width, width);
			GC gc = new GC(newImage);
			gc.drawImage(image, 0, (width - height)/2);
			gc.dispose();
			image.dispose();
			
			image = newImage;
		}else if(height > width){
			Image newImage = new Image(display, height, height);
			GC gc = new GC(newImage);
			gc.drawImage(image, (height - width)/2, 0);
			gc.dispose();
			image.dispose();
			
			image = newImage;
		}
		
		//压缩图片不能大于1024
		width = image.getImageData().width;
		// Only the width is tested because the image is square by this point.
		if(width > 1024){
			Image newImage = new Image(display, 1024, 1024);
			GC gc = new GC(newImage);
			gc.drawImage(image, 0, 0, width, width, 0, 0, 1024, 1024);
			gc.dispose();
			image.dispose();
			
			image = newImage;
		}
		
		simpleDraw2d.setBackgroundImage(image);
	}
	
	/**
	 * Mask shapes are white with alpha 56 so they show as a light overlay; generateMaskImage
	 * restores exactly these values after drawing, so both places must change together.
	 */
	public void addRectangleMask(){
		Thing thing = new Thing("telbedor.swt.xwidgets.SimpleShapes/@Rectangle");
		thing.set("x", 0);
		thing.set("y", 0);
		thing.set("width", 100);
		thing.set("height", 100);
		
		thing.set("fill", true);
		thing.set("alpha", 56);
		thing.set("background", "#FFFFFF");
		
		thing.set("keepSelected", true);
		
		SimpleShape shape = simpleDraw2d.beginInsertShape(thing);
		shape.setData(IS_MASK, true);
	}
	
	public void addOvalMask(){
		Thing thing = new Thing("telbedor.swt.xwidgets.SimpleShapes/@Oval");
		thing.set("x", 0);
		thing.set("y", 0);
		thing.set("width", 100);
		thing.set("height", 100);
		
		thing.set("fill", true);
		thing.set("alpha", 56);
		thing.set("background", "#FFFFFF");
		
		thing.set("keepSelected", true);
		
		SimpleShape shape = simpleDraw2d.beginInsertShape(thing);
		shape.setData(IS_MASK, true);
	}
	
	public void saveImage(String filename){
		Image image = generateImage();
		if(image == null) return;
		
		ImageLoader imageLoader = new ImageLoader();
		imageLoader.data = new ImageData[] {image.getImageData()};
		imageLoader.save(filename, SWT.IMAGE_PNG);
		image.dispose();
	}
	
	/**
	 * Saves to work/openai under the world path, named after the thing, so each save by the same
	 * editor overwrites the last; returns null when there is no background.
	 */
	public String saveImage(){
		Image image = generateImage();
		if(image == null) return null;
		
		ImageLoader imageLoader = new ImageLoader();
		imageLoader.data = new ImageData[] {image.getImageData()};
		
		File dir = new File(World.getInstance().getPath() + "/work/openai/");
		if(!dir.exists()){
			dir.mkdirs();
		}
		
		String path = World.getInstance().getPath() + "/work/openai/" + thing.getMetadata().getName() + ".png";
		imageLoader.save(path, SWT.IMAGE_PNG);
		image.dispose();
		
		return path;
	}
	
	public String saveMaskImage(){
		Image image = generateMaskImage();
		if(image == null) return null;
		
		ImageLoader imageLoader = new ImageLoader();
		imageLoader.data = new ImageData[] {image.getImageData()};
		
		File dir = new File(World.getInstance().getPath() + "/work/openai/");
		if(!dir.exists()){
			dir.mkdirs();
		}
		
		// The _mask suffix keeps the mask from overwriting the image written by saveImage.
		String path = World.getInstance().getPath() + "/work/openai/" + thing.getMetadata().getName() + "_mask.png";
		imageLoader.save(path, SWT.IMAGE_PNG);
		image.dispose();
		
		return path;
	}
	
	/**
	 * Composites the background and all non-mask shapes at the background's pixel size; the caller
	 * owns the returned image and must dispose it.
	 */
	public Image generateImage(){
		Image backgroundImage = simpleDraw2d.getBackgroundImage();
		if(backgroundImage == null) return null;
		
		int width = backgroundImage.getImageData().width;
		int height = backgroundImage.getImageData().height;
		Display display = simpleDraw2d.getImageCanvas().getDisplay();
		Image image = new Image(display, width, height);
		GC gc = new GC(image);
		gc.setAntialias(SWT.ON);
		
		String imageStyle = simpleDraw2d.getThing().getString("imageStyle");
		
		if(!backgroundImage.isDisposed()){
			SwtUtils.drawImage(gc, backgroundImage, 0, 0, width, height, imageStyle);
		}
		
		//画背景图和非MASK的遮盖元素
		for(SimpleShape shape : simpleDraw2d.getShapes()){
			if(shape.getData(IS_MASK) instanceof Boolean){
				//只处理非遮盖元素
				continue;
			}
			
			// Selection is cleared while drawing so selection marks are not baked into the output,
			// then put back.
			boolean selected = shape.isSelected();
			shape.setSelected(false, false);
			shape.draw(display, gc);
			shape.setSelected(selected, false);
		}
		
		gc.dispose();
		return image;
	}
	
	/**
	 * Mask rule: start black, draw each mask shape fully opaque in its white fill, then turn pure
	 * white pixels to alpha 0 and all others to 255. With no mask shapes the whole image is white,
	 * so the mask comes out fully transparent.
	 */
	public Image generateMaskImage(){
		//按照要求，Mask是一张全透明的图片，允许使用的地方的alpha为0，其他都为255
		Image backgroundImage = simpleDraw2d.getBackgroundImage();
		if(backgroundImage == null) return null;
		
		int width = backgroundImage.getImageData().width;
		int height = backgroundImage.getImageData().height;
		Display display = simpleDraw2d.getImageCanvas().getDisplay();
		
		//先创建一个Image
		Image image = new Image(display, width, height);
		GC gc = new GC(image);
		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);
		
		//检查是否存在遮盖元素
		boolean hasMask = false;
		for(SimpleShape shape : simpleDraw2d.getShapes()){
			if(shape.getData(IS_MASK) instanceof Boolean){
				hasMask = true;
				break;
			}
		}
		
		if(hasMask){
			//如果有遮盖元素，则背景默认填充为黑色
			gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
			gc.fillRectangle(0, 0, width, height); //超过边界的部分会自动被裁剪
			
			//仅处理遮盖元素
			for(SimpleShape shape : simpleDraw2d.getShapes()){
				if(shape.getData(IS_MASK) instanceof Boolean){
					//设置透明度为255
					shape.setAlpha(255);
					// Selection is cleared before drawing; only alpha and keepSelected are
					// restored afterwards, so mask shapes end up unselected.
					shape.setKeepSelected(false);
					shape.setSelected(false);
					
					shape.draw(display, gc);
					
					//恢复透明度为56，一经处理就重置为最初状态，以免对生成原始图片产生影响
					shape.setAlpha(56); //与生成器的值相同
					shape.setKeepSelected(true);
				}
			}
		}else{
			//如果没有遮盖元素，则默认背景全部无需处理
			gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
			gc.fillRectangle(0, 0, width, height); //超过边界的部分会自动被裁剪
		}
		
		gc.dispose();
		
		//将已生成的image中的白色点变成透明
		ImageData imageData = image.getImageData();
		imageData.transparentPixel = imageData.palette.getPixel(new RGB(255, 255, 255));
		
		// Copies each pixel and sets its own alpha; the test is exact, so an antialiased shape
		// edge pixel such as 250,250,250 stays opaque.
		ImageData maskData = new ImageData(imageData.width, imageData.height, imageData.depth, imageData.palette);
		for(int y=0; y<imageData.height; y++){
			for(int x=0; x<imageData.width; x++){
				int pixel = imageData.getPixel(x, y);
				maskData.setPixel(x, y, pixel);
				RGB rgb = imageData.palette.getRGB(pixel);
				if(rgb.red == 255 && rgb.green == 255 && rgb.blue == 255){
					maskData.setAlpha(x, y, 0);
				}else{
					maskData.setAlpha(x, y, 255);
				}
			}
		}
		
		// The intermediate image is disposed; the returned image is owned by the caller.
		image.dispose();
		return new Image(display, maskData);
	}
	
	public SimpleDraw2d getSimpleDraw2d() {
		return simpleDraw2d;
	}
	
	/**
	 * Parses sizes like "512x768": index is 3, width 512, height 768. Only a lowercase x
	 * separates; without it indexOf gives -1 and substring throws, and non-numeric parts throw
	 * NumberFormatException.
	 */
	public void createImage(String prompt, String size){
		int index = size.indexOf("x");
		int width = Integer.parseInt(size.substring(0, index));
		int height = Integer.parseInt(size.substring(index + 1));
		createImage(prompt, width, height);
	}
	
	/**
	 * Sends one CreateImageRequest with one prompt entry. The generate button stays disabled until
	 * a callback runs checkButtonStatus. imageService must be set first.
	 */
	public void createImage(String prompt, int width, int height){
		ImageRequest request = new CreateImageRequest();
		telbedor.lang.ai.image.ImageData data = request.addImageData(prompt);
		data.setHeight(height);
		data.setWidth(width);
		
		//禁用按钮
		generateImageButton.setEnabled(false);
		//发出请求
		imageService.request(request);
	}
	
	/** The Generate button of the view: an image of the prompt and the size typed in its two fields. */
	public static void generateImage(ActionContext actionContext){
		// The editor comes from the key "imageEditor" that create puts into the editor context.
		ImageEditor imageEditor = (ImageEditor) actionContext.getObject("imageEditor");
		imageEditor.createImage(((Text) actionContext.getObject("promptText")).getText(), ((Text) actionContext.getObject("sizeText")).getText());
	}
	
	public static Object create(ActionContext actionContext){
		Thing self = (Thing) actionContext.getObject("self");
		
		ThingCompositeCreator cc = new ThingCompositeCreator(self, actionContext);
		cc.setCompositeThing(World.getInstance().getThing("telbedor.ai.swt.prototype.ImageEditorPrototype/@mainComposite"));
		
		Object result =  cc.create();
		ActionContext editorContext = cc.getNewActionContext();
		SimpleDraw2d simpleDraw2d = (SimpleDraw2d) editorContext.getObject("draw2d");
		
		ImageEditor imageEditor = new ImageEditor(self, actionContext, editorContext, simpleDraw2d);
		// Stored in the new context so actions of the prototype, such as generateImage, can find
		// the editor.
		cc.getNewActionContext().put("imageEditor", imageEditor);
		
		//注入ImageService
		Thing imageServiceThing = (Thing) self.doAction("getImageService", actionContext);
		// The service is optional; when the thing supplies none, setImageService is never called.
		if(imageServiceThing != null){
			ImageService imageService = (ImageService) imageServiceThing.doAction("create", actionContext);
			imageEditor.setImageService(imageService);
		}

		//把imageEditor放入actionContext的g中
		actionContext.g().put(self.getMetadata().getName(), imageEditor);
		
		return result;
	}
	
	public void setImage(byte[] data){
		// SWT decodes the bytes from the stream; the button's display is used because no canvas
		// display is needed here.
		Image image = new Image(generateImageButton.getDisplay(), new ByteArrayInputStream(data));
		simpleDraw2d.setBackgroundImage(image);
	}
	
	public void showException(final Throwable t){
		// Both message helpers defer to the UI thread, so they can be called from any thread.
		generateImageButton.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				actions.doAction("showException", editorContext, "exception", t);
			}
		});
	}
	
	public void showMessage(final String message){
		generateImageButton.getDisplay().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				actions.doAction("showMessage", editorContext, "message", message);
			}
		});
	}

	@Override
	public void onRequestStart(ImageService imageService, ImageRequest request) {
		
	}

	@Override
	public void onRequestFinished(ImageService imageService, ImageRequest request, ImageResponse response) {
		// Only the first image of the response is used; this runs on the callback thread, outside
		// the try below, so an empty image list throws here.
		ImageUrl imageUrl = response.getImageList().get(0).getImageUrl();

		generateImageButton.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					// Re-enables the buttons that createImage disabled. A URL takes precedence
					// over inline data when both are present.
					checkButtonStatus();
					String url = imageUrl.getUrl();
					if(url != null){

						simpleDraw2d.setBackgroundImage(url);
					}else if(imageUrl.getData() != null){

						setImage(imageUrl.getData());
					}
				} catch (Exception e) {

					showException(e);
				}
			}
		});
	}

	@Override
	public void onRequestError(ImageService imageService, ImageRequest request, ImageError error) {

		// Both failure callbacks re-enable the buttons and report through the actions, each step
		// deferred to the UI thread.
		checkButtonStatus();
		showMessage(error.getCode() + ": " + error.getMessage());
	}

	@Override
	public void onRequestException(ImageService imageService, ImageRequest request, Throwable throwable) {

		checkButtonStatus();
		showException(throwable);
	}
}
