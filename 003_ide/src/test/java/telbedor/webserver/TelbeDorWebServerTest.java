/*
 * Starts the real web server and sends GET and POST requests to /do for
 * telbedor.webserver.TestPage, whose httpDo is the static method below, checking the bound
 * parameters, the content type and the error codes.
 */
package telbedor.webserver;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

import com.sun.net.httpserver.HttpExchange;

import telbedor.lang.util.GlobalConfig;

public class TelbeDorWebServerTest {
	/** The httpDo action of telbedor.webserver.TestPage. */
	public static String httpDo(ActionContext actionContext) {
		// A fail parameter, bound by name like any other, makes the server answer 500 with this
		// message as the body.
		if(actionContext.get("fail") != null) {
			throw new IllegalStateException("failed on purpose");
		}
		Map<String, String> params = actionContext.get("params");
		HttpExchange exchange = actionContext.get("httpExchange");
		Thing self = actionContext.get("self");
		String name = actionContext.get("name");
		if("POST".equals(exchange.getRequestMethod())) {
			return "<p>" + name + "</p>";
		}
		// The GET reply starts with {, so it is sent as JSON; params holds sc, name and self,
		// hence 3.
		return "{\"name\":\"" + name + "\",\"params\":" + params.size() + ",\"self\":\"" + self.getMetadata().getName() + "\"}";
	}
	
	@Test
	void doRunsTheThingsHttpDo() throws Exception {
		// Port 0 makes run bind any free port, and run then publishes the bound port.
		GlobalConfig.setWebPort(0);
		TelbeDorWebServer.run();
		int port = GlobalConfig.getWebPort();
		assertTrue(port > 0);
		String base = "http://127.0.0.1:" + port + "/do?sc=";
		HttpClient client = HttpClient.newHttpClient();
		
		// A parameter named self does not hide the thing.
		HttpResponse<String> res = client.send(HttpRequest.newBuilder(URI.create(base + "telbedor.webserver.TestPage&name=%E4%B8%96&self=x")).build(), HttpResponse.BodyHandlers.ofString());
		// Here name=%E4%B8%96 decodes as UTF-8 to 世, and self=x is counted among params while self
		// in the context stays the thing.
		assertEquals(200, res.statusCode());
		assertTrue(res.headers().firstValue("Content-Type").get().startsWith("application/json"));
		assertEquals("{\"name\":\"世\",\"params\":3,\"self\":\"TestPage\"}", res.body());
		
		// The form body carries sc itself, and a + in it decodes to a space, giving a b; the reply
		// starts with <, so it is sent as HTML.
		res = client.send(HttpRequest.newBuilder(URI.create(base.replace("?sc=", ""))).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("sc=telbedor.webserver.TestPage&name=a+b")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("<p>a b</p>", res.body());
		assertTrue(res.headers().firstValue("Content-Type").get().startsWith("text/html"));
		
		// An unknown thing path gives 404.
		res = client.send(HttpRequest.newBuilder(URI.create(base + "no.such.Page")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(404, res.statusCode());
		res = client.send(HttpRequest.newBuilder(URI.create(base + "telbedor.webserver.TestPage&fail=1")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(500, res.statusCode());
		// A 500 reply's body is the exception's message.
		assertEquals("failed on purpose", res.body());
	}
}
