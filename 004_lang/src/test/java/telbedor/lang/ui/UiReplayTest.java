package telbedor.lang.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import telbedor.lang.ai.chat.ChatMessage;
import telbedor.lang.ai.chat.ChatRequest;

public class UiReplayTest {

	/** A front end that keeps the HTML it is given and answers every confirm with yes. */
	static class Box extends AbstractUIComponent {
		static List<Box> made = new ArrayList<>();
		String html = "";

		Box(String name) {
			super(name);
			made.add(this);
		}

		public String getId() { return getName(); }
		public UIComponent findById(String id) { return null; }
		public UIComponent setText(String text) { html = text; return this; }
		public UIComponent setHtml(String html) { this.html = html; return this; }
		public UIComponent setProgress(double percent, String message) { html = percent + "%"; return this; }
		public UIComponent confirm(String message, Consumer<Boolean> callback) { callback.accept(true); return this; }

		public UIComponent createChild(String name) {
			Box child = new Box(name);
			child.setParent(this);
			children.add(child);
			return child;
		}
	}

	@Test
	public void recordedCallsOnMessageReplayToHtml() {
		ChatRequest request = new ChatRequest();
		request.setUiComponentFactory(Box::new);
		ChatMessage message = new ChatMessage("assistant", "");
		UIComponentFactory factory = request.getUiComponentFactory(message);
		List<Boolean> answers = new ArrayList<>();

		UIComponent panel = factory.createUIComponent("div");
		panel.setText("a<b");
		panel.createChild("p").setProgress(40, "half");
		factory.createUIComponent("div").confirm("Go?", answers::add);
		assertEquals(List.of(true), answers);

		List<String> ops = new ArrayList<>();
		for (Map<String, Object> event : message.getUiEvents()) ops.add((String) event.get("op"));
		assertEquals(List.of("create", "setText", "create", "setProgress", "create", "confirm", "result"), ops);

		Box.made.clear();
		Box root = (Box) UiEventPlayer.replay(Box::new, message.getUiEvents());
		assertEquals("<p>a&lt;b</p>", root.html);
		assertTrue(((Box) root.getChildren().get(0)).html.contains("40%"));
		String asked = Box.made.get(2).html;
		assertTrue(asked.contains("Go?") && asked.contains("已确认"), asked);
	}
}
