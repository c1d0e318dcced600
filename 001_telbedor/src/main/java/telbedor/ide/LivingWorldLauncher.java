package telbedor.ide;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

import telbedor.lang.util.GlobalConfig;
import telbedor.webserver.TelbeDorWebServer;

/**
 * 活世界 Launcher。
 *
 * 启动序：
 *   1. 初始化 TelbeDorExplorer 引擎
 *   2. 起 telbedor web 服务
 *   3. 首次运行：用种子 Setup 生成 _local.world.DemoWorld；之后用 SeedSync 增量同步
 *   4. SWT 窗口 + 内置浏览器
 *   5. 就绪后自动加载 /do?sc=_local.world.WorldView。窗口关闭 = 停止世界帧循环 → 退出进程
 */
public class LivingWorldLauncher {

	/**
	 * Written from the dispose listener on the UI thread; volatile so other threads see the
	 * change.
	 */
	private static volatile boolean shutdownRequested = false;

	private static final String WORLD_THING = "_local.world.WorldView";

	public static void main(String[] args) {
		// 命令行带 -ide / --ide 时开 IDE
		if (args != null) {
			for (String a : args) {
				if ("-ide".equalsIgnoreCase(a) || "--ide".equalsIgnoreCase(a)) {
					TelbeDorExplorer.main(args);
					return;
				}
			}
		}

		// Created before engine start so that fail() can dispose it when startup throws.
		Display display = new Display();

		// 1) 初始化引擎 + 2) web 服务
		try { TelbeDorExplorer.initEngine(); } catch (Throwable t) { fail(display, "引擎初始化失败", t); return; }
		try { TelbeDorWebServer.run();        } catch (Throwable t) { fail(display, "Web 服务器启动失败", t); return; }

		// 3) 首次运行：用种子生成 DemoWorld，并做增量同步
		ensureWorld();

		// 4) SWT 窗口 + 内置浏览器
		Shell shell = new Shell(display);
		shell.setText("活世界 LivingWorld");
		shell.setLayout(new FillLayout());

		Browser browser = null;
		try {
			// A Browser that cannot be created leaves target null, and the URL then opens in the
			// system browser.
			browser = new Browser(shell, edgeStyle());
		} catch (Throwable t) {
			// 内置浏览器不可用 → 就绪后改用系统浏览器
			System.err.println("[LivingWorld] 内置浏览器不可用（" + t + "），改用系统浏览器");
		}
		if (browser == null) {
			Label l = new Label(shell, SWT.CENTER);
			l.setText("世界已启动。如果浏览器没有自动打开，请手动访问控制台里打印的地址。");
		}

		shell.setSize(1360, 860);
		shell.setMaximized(true);
		shell.open();
		shell.layout();

		// Effectively final copy so the lambdas below can capture it.
		final Browser target = browser;
		// 5) 异步等待 web 服务就绪，就绪后载入世界
		Thread ready = new Thread(() -> {
			// Blocks for up to 180 s off the UI thread. Widget changes go back through asyncExec
			// because SWT widgets may only be touched on the display thread.
			String port = waitWorldPort(180);
			display.asyncExec(() -> {
				// The window may have closed during the wait.
				if (shell.isDisposed()) return;
				if (port == null) {
					System.err.println("[LivingWorld] 等了 180 秒，世界仍未就绪；看控制台日志。");
					if (target != null) target.setText("<div style='font-family:sans-serif;padding:40px'>"
							+ "<h3>世界没有启动起来</h3><p>看控制台日志里的异常。</p></div>");
					return;
				}
				String url = "http://127.0.0.1:" + port + "/do?sc=" + WORLD_THING;
				System.out.println("[LivingWorld] 世界就绪，端口 " + port + "，打开 " + url);
				shell.setText("活世界 LivingWorld · " + port);
				if (target != null) {
					target.setUrl(url);
				} else {
					openInDesktop(url);
				}
			});
		}, "livingworld-ready");
		// Daemon, so a wait still in progress does not keep the JVM alive.
		ready.setDaemon(true);
		ready.start();

		shell.addDisposeListener(e -> shutdownRequested = true);

		// 6) SWT 事件循环（阻塞，直到窗口关闭）
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}

		// 关窗后清理：销毁所有残留窗口、停帧循环，最后 System.exit 确保干净退出
		try {
			if (!display.isDisposed()) {
				for (org.eclipse.swt.widgets.Shell s : display.getShells()) {
					try { if (!s.isDisposed()) s.dispose(); } catch (Throwable ignore) {}
				}
				display.dispose();
			}
		} catch (Throwable ignore) {}
		safeShutdown();
		System.out.println("[LivingWorld] 世界窗口已关闭，进程退出。");
		// Ends the process even if engine or web server threads are still running.
		System.exit(0);
	}

	/** 停止世界帧循环，并短暂等待。 */
	private static void safeShutdown() {
		try {
			Thing demo = org.xmeta.World.getInstance().getThing("_local.world.DemoWorld");
			if (demo != null) {
				Object st = telbedor.lang.stage.StageManager.getStage(demo);
				if (st instanceof telbedor.lang.stage.Stage) {
					((telbedor.lang.stage.Stage) st).stop();
					System.out.println("[LivingWorld] 世界帧循环已停止。");
				}
			}
		} catch (Throwable t) {
			System.err.println("[LivingWorld] 停止世界帧循环失败（继续退出）: " + t);
		}
		// Gives the stopped frame loop 800 ms before the process exits.
		try { Thread.sleep(800); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
	}

	/** 用世界种子里的 create 动作生成 DemoWorld，再用 SeedSync 做增量同步。 */
	private static void ensureWorld() {
		try {
			World w = World.getInstance();
			Thing setup = w.getThing("telbedor.things.livingworld.Setup");
			if (setup == null) {
				System.err.println("[LivingWorld] 找不到世界种子 telbedor.things.livingworld.Setup");
				return;
			}
			// 首次运行 → 用种子生成 DemoWorld
			if (w.getThing("_local.world.DemoWorld") == null) {
				System.out.println("[LivingWorld] 首次运行：从种子生成世界…");
				Object r = setup.doAction("create", new ActionContext());
				System.out.println("[LivingWorld] " + r);
			}
			// 每次启动都按种子做增量同步
			Thing sync = w.getThing("telbedor.things.livingworld.SeedSync");
			if (sync != null) {
				Object r2 = sync.doAction("run", new ActionContext());
				System.out.println("[LivingWorld] 种子增量同步: " + r2);
			}
		} catch (Throwable t) {
			// Failures are only logged; the window still opens.
			System.err.println("[LivingWorld] 生成/同步世界失败: " + t);
			t.printStackTrace();
		}
	}

	/** Edge 样式常量值；取不到就退到默认样式 0。 */
	private static int edgeStyle() {
		try {
			// Read reflectively so the code still runs when SWT has no EDGE field; 0 gives the
			// default browser.
			return SWT.class.getField("EDGE").getInt(null);
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * Disposes the display; the caller returns without System.exit.
	 */
	private static void fail(Display display, String what, Throwable t) {
		System.err.println("[LivingWorld] " + what + ": " + t);
		t.printStackTrace();
		display.dispose();
	}

	/** 轮询 GlobalConfig 端口，直到 setupStatus 返回 ok。 */
	private static String waitWorldPort(int timeoutSec) {
		// 1000L keeps the product a long; 180 gives 180000 ms.
		long end = System.currentTimeMillis() + timeoutSec * 1000L;
		while (System.currentTimeMillis() < end) {
			int p = GlobalConfig.getWebPort();
			// Ports of 0 or below skip the probe. Polling every 500 ms gives at most about 360
			// tries in 180 s.
			if (p > 0 && probe(p)) return String.valueOf(p);
			// An interrupt ends the wait and counts as not ready.
			try { Thread.sleep(500); } catch (InterruptedException e) { return null; }
		}
		return null;
	}

	private static boolean probe(int port) {
		HttpURLConnection c = null;
		try {
			URL u = new URL("http://127.0.0.1:" + port + "/do?sc=_local.world.WorldApi&cmd=setupStatus");
			c = (HttpURLConnection) u.openConnection();
			// One probe is bounded by about 2.1 s (600 ms connect + 1500 ms read).
			c.setConnectTimeout(600);
			c.setReadTimeout(1500);
			if (c.getResponseCode() != 200) return false;
			InputStream in = c.getInputStream();
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			byte[] buf = new byte[2048];
			int n;
			while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
			in.close();
			// Ready only when the body contains the quoted "ok". Any exception counts as not
			// ready.
			return new String(o.toByteArray(), "UTF-8").contains("\"ok\"");
		} catch (Throwable e) {
			return false;
		} finally {
			if (c != null) c.disconnect();
		}
	}

	private static void openInDesktop(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Throwable t) {
			System.err.println("[LivingWorld] 自动打开浏览器失败，请手动访问：" + url);
		}
	}
}
