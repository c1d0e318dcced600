// Stand-in for the media APIs the project calls (images, embeddings, speech, video tasks and a
// Baidu-style completion), which cannot be had here. Every answer is computed from the request.
package aiservice;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static aiservice.AiService.map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Endpoints, relative to the server root:
 * <ul>
 * <li>POST /images/generations {"prompt","width","height"} makes a PNG of that size whose colour and
 * text come from the prompt, and answers {"images":[{"url"}],"timings","seed","finishReason"}; the url
 * (GET /images/files/ID.png) serves the picture.</li>
 * <li>POST /embeddings {"input": text or [texts]} answers {"data":[{"index","embedding"}]}: each vector
 * counts the text's words in 64 hashed slots and is scaled to length 1, so texts sharing words are near.</li>
 * <li>POST /audio/speech {"input","voice","speed"} and POST /tts-n/text-to-speech/FORMAT?voice=&voice-speed=
 * (text as the body) answer a WAV whose length follows the text: 0.1 s a character at speed 1.</li>
 * <li>POST /video/generate {"prompt","settings":{"duration",...}} answers {"taskId"}; GET /video/tasks/ID
 * answers the task, "processing" until duration * 100 ms have passed, then "succeeded".</li>
 * <li>POST /rpc/2.0/... ?access_token=T {"messages","stream"} answers a Baidu-style completion
 * {"result"} (or SSE chunks when stream), or {"error_code","error_msg"} without a token.</li>
 * </ul>
 */
public class MediaEndpoints {
	static final int DIMENSIONS = 64;
	static final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	static final Map<String, Map<String, Object>> videoTasks = new ConcurrentHashMap<String, Map<String, Object>>();

	public static void register(HttpServer server) {
		server.createContext("/images/generations", ex -> handle(ex, MediaEndpoints::image));
		server.createContext("/images/files/", ex -> handle(ex, MediaEndpoints::imageFile));
		server.createContext("/embeddings", ex -> handle(ex, MediaEndpoints::embeddings));
		server.createContext("/audio/speech", ex -> handle(ex, MediaEndpoints::speech));
		server.createContext("/tts-n/text-to-speech/", ex -> handle(ex, MediaEndpoints::speech));
		server.createContext("/video/generate", ex -> handle(ex, MediaEndpoints::videoGenerate));
		server.createContext("/video/tasks/", ex -> handle(ex, MediaEndpoints::videoTask));
		server.createContext("/rpc/2.0/", ex -> handle(ex, MediaEndpoints::baiduCompletion));
	}

	interface Endpoint {
		void answer(HttpExchange ex, byte[] body) throws Exception;
	}

	static void handle(HttpExchange ex, Endpoint endpoint) throws IOException {
		try {
			endpoint.answer(ex, ex.getRequestBody().readAllBytes());
		} catch (Exception e) {
			send(ex, 400, "application/json", json(map("code", "bad_request", "message", String.valueOf(e.getMessage()))));
		} finally {
			ex.close();
		}
	}

	static void image(HttpExchange ex, byte[] body) throws Exception {
		long start = System.nanoTime();
		Map<String, Object> req = parse(body);
		String prompt = (String) req.get("prompt");
		int width = ((Number) req.getOrDefault("width", 512)).intValue();
		int height = ((Number) req.getOrDefault("height", 512)).intValue();
		if (prompt == null || prompt.isBlank()) {
			send(ex, 400, "application/json", json(map("code", "invalid_prompt", "message", "prompt is required")));
			return;
		}
		if (width < 1 || height < 1 || width > 4096 || height > 4096) {
			send(ex, 400, "application/json", json(map("code", "invalid_size", "message", "width and height must be 1..4096")));
			return;
		}
		int seed = prompt.hashCode() & 0x7fffffff;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// The picture is a flat fill in a colour taken from the prompt's hash, with the prompt
		// drawn over it, not a generated image, so the same prompt always gives the same colours
		// and seed.
		g.setColor(new Color(seed & 0xffffff));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(~seed & 0xffffff));
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(width, height) / 12)));
		g.drawString(prompt, width / 20, height / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		String id = UUID.randomUUID().toString();
		images.put(id, out.toByteArray());

		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/images/files/" + id + ".png";
		double inference = (System.nanoTime() - start) / 1e9;
		send(ex, 200, "application/json", json(map("images", List.of(map("url", url)),
				"timings", map("inference", inference), "seed", seed, "finishReason", "SUCCESS")));
	}

	static void imageFile(HttpExchange ex, byte[] body) throws Exception {
		String name = ex.getRequestURI().getPath().substring("/images/files/".length());
		byte[] png = images.get(name.replace(".png", ""));
		if (png == null) {
			send(ex, 404, "application/json", json(map("code", "not_found", "message", "no image " + name)));
		} else {
			send(ex, 200, "image/png", png);
		}
	}

	static void embeddings(HttpExchange ex, byte[] body) throws Exception {
		Map<String, Object> req = parse(body);
		Object input = req.get("input");
		List<String> texts = new ArrayList<String>();
		if (input instanceof List) {
			for (Object o : (List<?>) input) {
				texts.add(String.valueOf(o));
			}
		} else if (input != null) {
			texts.add(String.valueOf(input));
		}
		if (texts.isEmpty()) {
			send(ex, 400, "application/json", json(map("error", map("code", "invalid_input", "message", "input is required"))));
			return;
		}
		List<Object> data = new ArrayList<Object>();
		int tokens = 0;
		for (int i = 0; i < texts.size(); i++) {
			List<String> words = words(texts.get(i));
			tokens += words.size();
			double[] v = new double[DIMENSIONS];
			for (String w : words) {
				// Each vector is a count of hashed words in 64 slots, not the output of an
				// embedding model, so its size and values differ from what a real embedding
				// service returns, and the model field is only echoed back (null when the request
				// has none).
				v[Math.floorMod(w.hashCode(), DIMENSIONS)] += 1;
			}
			double norm = 0;
			for (double d : v) {
				norm += d * d;
			}
			norm = Math.sqrt(norm);
			for (int k = 0; k < v.length && norm > 0; k++) {
				v[k] /= norm;
			}
			data.add(map("object", "embedding", "index", i, "embedding", v));
		}
		send(ex, 200, "application/json", json(map("object", "list", "data", data, "model", req.get("model"),
				"usage", map("prompt_tokens", tokens, "total_tokens", tokens))));
	}

	/** Lower-case words of letters and digits; each CJK character counts as a word. */
	static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		Matcher m = Pattern.compile("[\\p{IsHan}]|[\\p{L}\\p{N}]+").matcher(text.toLowerCase());
		while (m.find()) {
			words.add(m.group());
		}
		return words;
	}

	static void speech(HttpExchange ex, byte[] body) throws Exception {
		String text;
		String voice;
		double speed;
		if (ex.getRequestURI().getPath().startsWith("/tts-n/")) {
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			text = new String(body, StandardCharsets.UTF_8);
			voice = query.get("voice");
			speed = parseDouble(query.get("voice-speed"), 1);
		} else {
			Map<String, Object> req = parse(body);
			text = (String) req.get("input");
			voice = (String) req.get("voice");
			speed = req.get("speed") instanceof Number ? ((Number) req.get("speed")).doubleValue() : 1;
		}
		if (text == null || text.isBlank()) {
			send(ex, 400, "application/json", json(map("error", map("code", "invalid_input", "message", "input is required"))));
			return;
		}
		// Speeds are not range-checked here: zero or below falls back to 1 and any positive value
		// is used as given.
		if (speed <= 0) {
			speed = 1;
		}
		int rate = 16000;
		int samples = (int) (text.codePointCount(0, text.length()) * 0.1 / speed * rate);
		double freq = 200 + Math.floorMod(String.valueOf(voice).hashCode(), 200);
		ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
		wav.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
		wav.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
		wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			// The sound is a plain sine tone, not speech, whose pitch comes from the voice's hash
			// (200 + 0..199, so 200–399 Hz), and the answer is always WAV whatever format the path
			// asks for; 20 characters at speed 1 give 20 * 0.1 * 16000 = 32000 samples, 2 s.
			wav.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000));
		}
		send(ex, 200, "audio/wav", wav.array());
	}

	@SuppressWarnings("unchecked")
	static void videoGenerate(HttpExchange ex, byte[] body) throws Exception {
		Map<String, Object> req = parse(body);
		String prompt = (String) req.get("prompt");
		if (prompt == null || prompt.isBlank()) {
			send(ex, 400, "application/json", json(map("code", "invalid_prompt", "message", "prompt is required")));
			return;
		}
		Map<String, Object> settings = (Map<String, Object>) req.getOrDefault("settings", Map.of());
		String taskId = UUID.randomUUID().toString();
		Map<String, Object> task = map("taskId", taskId, "prompt", prompt, "negativePrompt", req.get("negativePrompt"),
				"duration", settings.get("duration"), "aspectRatio", settings.get("aspectRatio"), "seed", settings.get("seed"));
		task.put("created", System.currentTimeMillis());
		videoTasks.put(taskId, task);
		send(ex, 200, "application/json", json(map("taskId", taskId)));
	}

	static void videoTask(HttpExchange ex, byte[] body) throws Exception {
		String taskId = ex.getRequestURI().getPath().substring("/video/tasks/".length());
		Map<String, Object> task = videoTasks.get(taskId);
		if (task == null) {
			send(ex, 404, "application/json", json(map("code", "not_found", "message", "no task " + taskId)));
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>(task);
		long total = (task.get("duration") instanceof Number ? ((Number) task.get("duration")).longValue() : 5) * 100;
		long elapsed = System.currentTimeMillis() - (Long) answer.remove("created");
		answer.put("progress", Math.min(100, total == 0 ? 100 : elapsed * 100 / total));
		// Status follows wall-clock time alone, so with the default duration of 5 a task reports
		// succeeded after 500 ms.
		answer.put("status", elapsed >= total ? "succeeded" : "processing");
		send(ex, 200, "application/json", json(answer));
	}

	@SuppressWarnings("unchecked")
	static void baiduCompletion(HttpExchange ex, byte[] body) throws Exception {
		String token = query(ex.getRequestURI().getRawQuery()).get("access_token");
		// Only the token's presence is checked, so any non-blank value other than "null" is
		// accepted, unlike the real service, which rejects tokens it did not issue.
		if (token == null || token.isBlank() || "null".equals(token)) {
			send(ex, 200, "application/json", json(map("error_code", 110, "error_msg", "Access token invalid or no longer valid")));
			return;
		}
		Map<String, Object> req = parse(body);
		String last = AiService.lastUserText((List<Map<String, Object>>) req.getOrDefault("messages", List.of()));
		String result = AiService.reply(last);
		String id = "as-" + Math.abs(result.hashCode());
		// The usage numbers are word counts from words(), not model tokens.
		Map<String, Object> usage = map("prompt_tokens", words(last).size(), "completion_tokens", words(result).size(),
				"total_tokens", words(last).size() + words(result).size());
		if (Boolean.TRUE.equals(req.get("stream"))) {
			ex.getResponseHeaders().set("Content-Type", "text/event-stream");
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			List<String> parts = AiService.pieces(result);
			for (int i = 0; i < parts.size(); i++) {
				String chunk = new String(json(map("id", id, "object", "chat.completion", "sentence_id", i, "result", parts.get(i),
						"is_end", i == parts.size() - 1, "usage", usage)), StandardCharsets.UTF_8);
				out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			return;
		}
		send(ex, 200, "application/json", json(map("id", id, "object", "chat.completion",
				"created", System.currentTimeMillis() / 1000, "result", result, "is_truncated", false, "usage", usage)));
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				q.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
			}
		}
		return q;
	}

	static String decode(String s) {
		return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static double parseDouble(String s, double def) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return def;
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> parse(byte[] body) throws IOException {
		return AiService.MAPPER.readValue(body, Map.class);
	}

	static byte[] json(Object o) throws IOException {
		return AiService.MAPPER.writeValueAsBytes(o);
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		ex.getResponseBody().write(data);
	}
}
