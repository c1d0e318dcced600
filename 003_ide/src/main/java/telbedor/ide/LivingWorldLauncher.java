/*
 * Starts the engine, the web server and the demo world, then shows the world page in a window and
 * tears everything down when that window closes. Engine start and web server start run in order,
 * and a failure in either disposes the display and ends startup. A background daemon thread polls
 * the local web port until a status request answers with "ok", then hands the URL back to the UI
 * thread. The page loads in the embedded browser if one could be built, otherwise in the desktop
 * browser. After the event loop ends, shells and display are disposed, the world's stage is
 * stopped, and the process exits.
 */
package telbedor.ide;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.util.GlobalConfig;
import telbedor.webserver.TelbeDorWebServer;

/**
 * 活世界启动器 —— 一键进入活世界的入口。
 *
 * <p>把步骤一次做齐：初始化引擎 → 起 Web 服务 → 生成/同步世界（见下）→ SWT 内置浏览器打开
 * 世界页（_local.world.WorldView） → 关窗口即停服退出。</p>
 *
 * <ul>
 *   <li><b>默认就是“进世界”模式</b>，不要任何参数；要开原版 IDE 加 {@code -ide}。</li>
 *   <li><b>生成在这里</b>：库里还没有 _local.world.DemoWorld 时调 <i>telbedor.things.livingworld.Setup</i>
 *       的 create 生成世界，再调 <i>SeedSync</i> 的 run 同步种子。</li>
 * </ul>
 *
 * <p>Web 端口取自 {@code GlobalConfig.getWebPort()}。</p>
 */
public class LivingWorldLauncher {
	private static volatile boolean shutdownRequested = false;

	/** 世界页入口 thing。 */
	private static final String WORLD_THING = "_local.world.WorldView";

	public static void main(String[] args) {
		// 入口分流：默认 = 进世界；加 -ide = 原版 TelbeDor IDE。
		if (args != null) {
			for (String a : args) {
				// Any argument matching -ide or --ide, ignoring case, passes all arguments to the
				// explorer and returns before a Display is created.
				if ("-ide".equalsIgnoreCase(a) || "--ide".equalsIgnoreCase(a)) {
					TelbeDorExplorer.main(args);
					return;
				}
			}
		}

		// The Display exists before engine start so that fail can dispose it on either early exit.
		Display display = new Display();
		try {
			TelbeDorExplorer.initEngine();
		} catch (Throwable t) {
			fail(display, "引擎初始化失败", t);
			return;
		}
		try {
			TelbeDorWebServer.run();
		} catch (Throwable t) {
			fail(display, "Web 服务器启动失败", t);
			return;
		}
		// 从已注册的 Setup 生成/同步世界。
		ensureWorld();

		Shell shell = new Shell(display);
		shell.setText("活世界 LivingWorld");
		shell.setLayout(new FillLayout());
		// 内置浏览器：优先用 EDGE 样式；建浏览器抛错就退化为提示标签 + 用系统浏览器打开。
		Browser browser = null;
		try {
			// If the browser constructor throws, browser stays null and both the tip label and the
			// desktop-browser fallback take over.
			browser = new Browser(shell, edgeStyle());
		} catch (Throwable t) {
			System.err.println("[LivingWorld] 内置浏览器不可用（" + t + "），改用系统浏览器");
		}
		if (browser == null) {
			Label tip = new Label(shell, SWT.CENTER);
			tip.setText("世界已启动。如果浏览器没有自动打开，请手动访问控制台里打印的地址。");
		}
		shell.setSize(1360, 860);
		shell.setMaximized(true);
		shell.open();
		shell.layout();

		// 后台：轮询 Web 端口就绪后在 UI 线程打开世界页
		final Browser readyBrowser = browser;
		// Polling blocks for up to 180 seconds, so it runs off the UI thread, and each widget
		// change goes back through asyncExec.
		Thread ready = new Thread(() -> {
			String port = waitWorldPort(180);
			display.asyncExec(() -> {
				// The user may close the window while polling runs, and touching disposed widgets
				// would throw.
				if (shell.isDisposed()) return;
				if (port == null) {
					System.err.println("[LivingWorld] 等了 180 秒，世界仍未就绪；看控制台日志。");
					if (readyBrowser != null)
						readyBrowser.setText("<div style='font-family:sans-serif;padding:40px'>"
								+ "<h3>世界没有启动起来</h3><p>看控制台日志里的异常。</p></div>");
					return;
				}
				String url = "http://127.0.0.1:" + port + "/do?sc=" + WORLD_THING;
				System.out.println("[LivingWorld] 世界就绪，端口 " + port + "，打开 " + url);
				shell.setText("活世界 LivingWorld · " + port);
				if (readyBrowser != null) {
					readyBrowser.setUrl(url);
				} else {
					openInDesktop(url);
				}
			});
		}, "livingworld-ready");
		// A daemon thread does not keep the JVM alive if the window closes before polling
		// finishes.
		ready.setDaemon(true);
		ready.start();

		// 关窗 = 停服退出：窗口销毁时记下标志。
		shell.addDisposeListener(e -> shutdownRequested = true);
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		// 收尾：关掉每个残留 Shell，再 dispose Display。
		try {
			if (!display.isDisposed()) {
				for (Shell s : display.getShells()) {
					try { if (!s.isDisposed()) s.dispose(); } catch (Throwable ig) { }
				}
				display.dispose();
			}
		} catch (Throwable ig) { }
		// The stage is stopped only after the UI is gone, and its failures never block the exit
		// below.
		safeShutdown();
		System.out.println("[LivingWorld] 世界窗口已关闭，进程退出。");
		// 显式退出，结束仍在运行的非 daemon 线程。
		System.exit(0);
	}

	/**
	 * 停止 demo 世界的 stage（帧循环）。
	 * 失败只记日志不阻断退出；demo 世界不存在时跳过。
	 */
	private static void safeShutdown() {
		try {
			org.xmeta.Thing worldThing = org.xmeta.World.getInstance().getThing("_local.world.DemoWorld");
			if (worldThing != null) {
				telbedor.lang.stage.Stage stage = telbedor.lang.stage.StageManager.getStage(worldThing);
				if (stage != null) {
					stage.stop();
					System.out.println("[LivingWorld] 世界帧循环已停止。");
				}
			}
		} catch (Throwable t) {
			System.err.println("[LivingWorld] 停止世界帧循环失败（继续退出）: " + t);
		}
		// 退出前稍等片刻，给停止后的收尾留出时间。
		try {
			Thread.sleep(800);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 从已注册的 {@code telbedor.things.livingworld.Setup} 生成/同步世界。
	 *
	 * <ul>
	 *   <li>首次运行（库里没有 _local.world.DemoWorld）→ 调 Setup 的 create 生成世界。</li>
	 *   <li>每次启动 → 若有 SeedSync，调它的 run 做种子增量同步。</li>
	 * </ul>
	 *
	 * 找不到 Setup 时记日志并跳过。
	 */
	private static void ensureWorld() {
		try {
			World w = World.getInstance();
			Thing setup = w.getThing("telbedor.things.livingworld.Setup");
			if (setup == null) {
				System.err.println("[LivingWorld] 找不到世界种子 telbedor.things.livingworld.Setup");
				return;
			}
			// Create runs only while DemoWorld is missing, but SeedSync below runs on every
			// launch.
			if (w.getThing("_local.world.DemoWorld") == null) {
				System.out.println("[LivingWorld] 首次运行：从种子生成世界…");
				Object r = setup.doAction("create", new org.xmeta.ActionContext());
				System.out.println("[LivingWorld] " + r);
			}
			Thing sync = w.getThing("telbedor.things.livingworld.SeedSync");
			if (sync != null) {
				Object r = sync.doAction("run", new org.xmeta.ActionContext());
				System.out.println("[LivingWorld] 种子增量同步: " + r);
			}
		} catch (Throwable t) {
			System.err.println("[LivingWorld] 生成/同步世界失败: " + t);
			t.printStackTrace();
		}
	}

	/** SWT.EDGE 兼容老基座（没有该常量时用 0，即默认内置浏览器）。 */
	private static int edgeStyle() {
		try {
			// Reading the constant by reflection lets this class load on SWT builds that lack
			// EDGE; 0 requests the default browser.
			return SWT.class.getField("EDGE").getInt(null);
		} catch (Throwable t) {
			return 0;
		}
	}

	private static void fail(Display display, String what, Throwable t) {
		System.err.println("[LivingWorld] " + what + ": " + t);
		t.printStackTrace();
		display.dispose();
	}

	// ===== Web 端口发现 =====

	/** 轮询直到 Web 端口上的服务能响应 setupStatus；超时返回 null。 */
	private static String waitWorldPort(int timeoutSeconds) {
		// Multiplying by 1000L keeps the product a long; 180 gives 180000 ms, or at most about 360
		// polls at 500 ms apart, plus probe time.
		long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
		while (System.currentTimeMillis() < deadline) {
			// The port is re-read on every pass because it may still be 0 or negative until the
			// server has set it.
			int port = GlobalConfig.getWebPort();
			if (port > 0 && probe(port)) return String.valueOf(port);
			// An interrupt gives up at once and is reported the same way as a timeout.
			try { Thread.sleep(500); } catch (InterruptedException e) { return null; }
		}
		return null;
	}

	private static boolean probe(int port) {
		java.net.HttpURLConnection conn = null;
		try {
			conn = (java.net.HttpURLConnection) new java.net.URL(
					"http://127.0.0.1:" + port + "/do?sc=_local.world.WorldApi&cmd=setupStatus").openConnection();
			conn.setConnectTimeout(600);
			conn.setReadTimeout(1500);
			if (conn.getResponseCode() != 200) return false;
			java.io.InputStream in = conn.getInputStream();
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[2048];
			int n;
			while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
			in.close();
			// The body is decoded as UTF-8 and must contain ok wrapped in double quotes, so a bare
			// ok elsewhere does not count.
			String body = new String(bos.toByteArray(), "UTF-8");
			// 响应里含 "ok" 就算就绪
			return body.contains("\"ok\"");
		} catch (Throwable t) {
			// Refused connections, timeouts and read errors all mean "not ready yet", so the
			// caller keeps polling.
			return false;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/** 内置浏览器不可用时的退路：用系统默认浏览器打开。 */
	private static void openInDesktop(String url) {
		try {
			java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
		} catch (Throwable t) {
			System.err.println("[LivingWorld] 自动打开浏览器失败，请手动访问：" + url);
		}
	}
}
