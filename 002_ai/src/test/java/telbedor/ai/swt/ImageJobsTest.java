/*
 * Tests image generation through an ImageService thing pointed at a local AiService, and through
 * the ImageEditor window. start runs once for the class: it starts the service, inits the world at
 * the shared temp home and sets the Images thing's url, which all three tests need. generate
 * completes one future from whichever listener callback fires, so a test can assert on the
 * answer's type. The editor test sends the editor's message actions to shown, which collects them
 * in a list, and pumps SWT events with dispatchUntil instead of blocking.
 */
package telbedor.ai.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import aiservice.AiService;
import telbedor.lang.ai.image.CreateImageRequest;
import telbedor.lang.ai.image.ImageData;
import telbedor.lang.ai.image.ImageError;
import telbedor.lang.ai.image.ImageListener;
import telbedor.lang.ai.image.ImageRequest;
import telbedor.lang.ai.image.ImageResponse;
import telbedor.lang.ai.image.ImageService;

/**
 * Image generation through the JSON image service, and the image editor window, against the AI
 * service stand-in.
 */
public class ImageJobsTest {
	static final String THINGS = "telbedor.ai.test.AiServiceThings";
	@TempDir
	static Path home;
	
	@BeforeAll
	static void start() throws Exception {
		int port = AiService.start(0);
		World.getInstance().init(home.toString());
		World.getInstance().getThing(THINGS + "/@Images").put("url", "http://127.0.0.1:" + port + "/images/generations");
	}
	
	/** Sends a create request and waits for the answer: an ImageResponse, an ImageError or a Throwable. */
	static Object generate(String prompt, int width, int height) throws Exception {
		ImageService service = (ImageService) World.getInstance().getThing(THINGS + "/@Images").doAction("create", new ActionContext());
		CreateImageRequest request = new CreateImageRequest();
		CompletableFuture<Object> answer = new CompletableFuture<Object>();
		service.addListener(new ImageListener() {
			public void onRequestStart(ImageService s, ImageRequest r) {}
			// The future completes with the response only when the finished request is the one
			// sent here; for any other request it completes with that request, so a mix-up fails
			// the caller's assertInstanceOf.
			public void onRequestFinished(ImageService s, ImageRequest r, ImageResponse response) { answer.complete(r == request ? response : r); }
			public void onRequestError(ImageService s, ImageRequest r, ImageError error) { answer.complete(r == request ? error : r); }
			// An exception completes the future with the Throwable itself, whatever the request.
			public void onRequestException(ImageService s, ImageRequest r, Throwable t) { answer.complete(t); }
		});
		ImageData data = request.addImageData(prompt);
		data.setWidth(width);
		data.setHeight(height);
		service.request(request);
		// If no callback fires within 10 seconds, get throws a TimeoutException and the test
		// fails.
		return answer.get(10, TimeUnit.SECONDS);
	}
	
	@Test
	void imageIsGeneratedFromPromptAndSaved() throws Exception {
		// assertInstanceOf returns the answer already cast, and fails if the answer is an
		// ImageError or a Throwable.
		ImageResponse response = assertInstanceOf(ImageResponse.class, generate("a red fox", 64, 48));
		Path file = home.resolve("fox.png");
		// The first image's URL is fetched and copied to fox.png. Files.copy refuses an existing
		// target, so only one test may write this name in the shared home.
		try(InputStream in = new URL(response.getImageList().get(0).getImageUrl().getUrl()).openStream()) {
			Files.copy(in, file);
		}
		BufferedImage image = ImageIO.read(file.toFile());
		// The decoded image must have the 64x48 size set on the ImageData.
		assertEquals(64, image.getWidth());
		assertEquals(48, image.getHeight());
	}
	
	@Test
	void serviceErrorReachesListenersWithItsCodeAndMessage() throws Exception {
		// An empty prompt must come back as an ImageError, not as an exception.
		ImageError error = assertInstanceOf(ImageError.class, generate("", 64, 48));
		assertEquals("invalid_prompt", error.getCode());
		assertEquals("prompt is required", error.getMessage());
	}
	
	/**
	 * The list is static because the editor reaches it through the static Java action shown. It is
	 * never cleared, so the later empty-list check assumes nothing was shown before it in the run.
	 */
	static final List<Object> shown = new CopyOnWriteArrayList<Object>();
	
	/** The editor's showMessage and showException, which would otherwise open a dialog and wait. */
	public static void shown(ActionContext actionContext) {
		// The action records the exception when the context holds one; otherwise it records the
		// message.
		shown.add(actionContext.get("exception") != null ? actionContext.get("exception") : actionContext.get("message"));
	}
	
	@Test
	void editorLoadsMasksExportsAndGenerates() throws Exception {
		// Without a DISPLAY environment variable the test is skipped rather than failed.
		Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "no DISPLAY");
		for(String name : new String[] {"showMessage", "showException"}) {
			// The prototype's action things are rebound by className and methodName before the
			// editor is created from them.
			Thing action = World.getInstance().getThing("telbedor.ai.swt.prototype.ImageEditorPrototype/@mainComposite/@actions/@actions/@" + name);
			action.set("className", ImageJobsTest.class.getName());
			action.set("methodName", "shown");
		}
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(420, 480);
		try {
			ActionContext actionContext = new ActionContext();
			// The editor is built inside the shell. The test then reads it from the context's
			// global scope under "Editor".
			World.getInstance().getThing(THINGS + "/@Editor").doAction("create", actionContext, "parent", shell);
			shell.open();
			ImageEditor editor = (ImageEditor) actionContext.g().get("Editor");
			
			// a 300x200 blue picture is padded to a 300x300 square
			BufferedImage picture = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = picture.createGraphics();
			g.setColor(Color.BLUE);
			g.fillRect(0, 0, 300, 200);
			File pictureFile = home.resolve("picture.png").toFile();
			ImageIO.write(picture, "png", pictureFile);
			editor.setImage(pictureFile.getPath());
			editor.addRectangleMask();
			
			// saveImage returns the path of the written file. A height of 300 means the 300x200
			// picture was padded to a square, and the pixel at (150,150) must still be blue.
			BufferedImage image = ImageIO.read(new File(editor.saveImage()));
			assertEquals(300, image.getHeight());
			assertEquals(Color.BLUE.getRGB(), image.getRGB(150, 150));
			// the mask is transparent where the 100x100 mask shape is, opaque elsewhere
			BufferedImage mask = ImageIO.read(new File(editor.saveMaskImage()));
			// Shifting the pixel right by 24 bits with >>> leaves its alpha byte: 0 inside the
			// mask shape at (50,50), and 255 outside it at (200,200).
			assertEquals(0, mask.getRGB(50, 50) >>> 24);
			assertEquals(255, mask.getRGB(200, 200) >>> 24);
			
			// typed into the view's fields, then a click on Generate image
			((Text) editor.editorContext.get("promptText")).setText("a green field");
			((Text) editor.editorContext.get("sizeText")).setText("128x96");
			// notifyListeners fires the button's selection listeners directly, with no real mouse
			// input.
			editor.generateImageButton.notifyListeners(SWT.Selection, new Event());
			// The button must be disabled while the generation is running.
			assertTrue(!editor.generateImageButton.isEnabled());
			// The wait stops when the background becomes 128 wide (from "128x96") or when any
			// message appears, so an error ends the wait early and then fails the next check.
			dispatchUntil(display, () -> editor.getSimpleDraw2d().getBackgroundImage().getBounds().width == 128 || !shown.isEmpty());
			assertEquals(List.of(), shown);
			assertEquals(96, editor.getSimpleDraw2d().getBackgroundImage().getBounds().height);
			// The button must be enabled again once the image has arrived.
			assertTrue(editor.generateImageButton.isEnabled());
			
			// an empty prompt: the service's error shows as a message
			((Text) editor.editorContext.get("promptText")).setText("");
			editor.generateImageButton.notifyListeners(SWT.Selection, new Event());
			dispatchUntil(display, () -> !shown.isEmpty());
			// The service error reaches the editor's message action as "code: message".
			assertEquals(List.of("invalid_prompt: prompt is required"), shown);
		}finally {
			// Disposing in finally closes the window even when an assertion fails.
			shell.dispose();
		}
	}
	
	/**
	 * Pumps SWT events on the calling thread until done returns true or 10 seconds pass, and then
	 * drains all pending events. It returns on timeout without an error, so the caller's
	 * assertions report the failure.
	 */
	static void dispatchUntil(Display display, java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while(!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// readAndDispatch returns false when no event is waiting; the loop then sleeps 10 ms
			// instead of spinning.
			if(!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		while(display.readAndDispatch());
	}
}
