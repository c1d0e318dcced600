package telbedor.webserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import telbedor.lang.executor.Executor;
import telbedor.lang.util.GlobalConfig;

/**
 * The local web server. GET or POST /do?sc=&lt;thing path&gt;&amp;k=v... runs the thing's action
 * httpDo with every query and form parameter bound by name, and also `params` (all of them) and
 * `httpExchange`. A result starting with { or [ is sent as JSON, any other as HTML. A missing thing
 * gives 404, an exception 500 with its message.
 */
public class TelbeDorWebServer {
	private static final String TAG = TelbeDorWebServer.class.getName();
	
	/**
	 * Starts the server on 127.0.0.1 at GlobalConfig.getWebPort() (any free port if that one is
	 * taken) on background threads, publishes the bound port to GlobalConfig and returns.
	 */
	public static void run() throws IOException {
		InetAddress address = InetAddress.getLoopbackAddress();
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress(address, GlobalConfig.getWebPort()), 0);
		}catch(BindException e) {
			Executor.warn(TAG, "Port " + GlobalConfig.getWebPort() + " is taken, binding any free port");
			server = HttpServer.create(new InetSocketAddress(address, 0), 0);
		}
		server.createContext("/do", TelbeDorWebServer::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "TelbeDorWebServer");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		GlobalConfig.setWebPort(server.getAddress().getPort());
		Executor.info(TAG, "Web server started, http://127.0.0.1:" + GlobalConfig.getWebPort() + "/do?sc=");
	}
	
	static void handle(HttpExchange httpExchange) throws IOException {
		int code = 200;
		String body;
		try {
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseParams(httpExchange.getRequestURI().getRawQuery(), params);
			String contentType = httpExchange.getRequestHeaders().getFirst("Content-Type");
			if("POST".equalsIgnoreCase(httpExchange.getRequestMethod()) && contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				parseParams(new String(httpExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			}
			
			String path = params.get("sc");
			Thing thing = path == null ? null : World.getInstance().getThing(path);
			if(thing == null) {
				code = 404;
				body = "Thing not found: " + path;
			}else {
				// The parameters go into the global scope, so that the action's own `self` is not
				// hidden by a parameter of that name.
				ActionContext actionContext = new ActionContext();
				actionContext.g().putAll(params);
				actionContext.g().put("params", params);
				actionContext.g().put("httpExchange", httpExchange);
				Object result = thing.doAction("httpDo", actionContext);
				body = result == null ? "" : String.valueOf(result);
			}
		}catch(Throwable e) {
			Executor.warn(TAG, "Request exception, uri=" + httpExchange.getRequestURI(), e);
			code = 500;
			body = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		
		String trimmed = body.trim();
		boolean json = code == 200 && (trimmed.startsWith("{") || trimmed.startsWith("["));
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		httpExchange.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/html") + "; charset=utf-8");
		httpExchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try(OutputStream out = httpExchange.getResponseBody()) {
			out.write(bytes);
		}
	}
	
	/** Adds the name=value pairs of a query or form text, URL-decoded; a later value of a name wins. */
	static void parseParams(String text, Map<String, String> params) {
		if(text == null || text.isEmpty()) {
			return;
		}
		for(String pair : text.split("&")) {
			if(pair.isEmpty()) {
				continue;
			}
			int index = pair.indexOf('=');
			String name = index < 0 ? pair : pair.substring(0, index);
			String value = index < 0 ? "" : pair.substring(index + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}
}
