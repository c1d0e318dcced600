package telbedor.lang.stage.actors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmeta.World;

/**
 * 活世界的「聊天日志」——频道里的全员可见流水：谁说了什么、谁做了什么。
 * <p>
 * 设计目的是让"局外人"能旁观正在进行的对话，就像翻群聊记录——
 * <b>不在会上点名也能听见发生了什么</b>。所以它是 <b>按全局序号排列</b> 的线程安全列表，
 * 存在 {@code world.data["livingworld.chat"]} 下，每条形如：
 * <pre>
 *   { "id": 7, "kind": "say" | ...,
 *     "agent": "...",                  // 发言者
 *     "text": "...",
 *     "at": 1717000000000L             // 毫秒时间戳
 *   }
 * </pre>
 *
 * <p>所有写入都走 {@link #push}：内部自动递增序号 + 截断到 {@link #MAX} 以内，
 * 避免无限占内存。读侧用 {@link #recent(World, int)} 取最近 N 条。
 *
 * <p><b>落盘</b>：写入只改内存并置 dirty，按节流（≥3s）写盘到
 * {@code work/chatlog.json}；{@link #loadFromDisk} 在首次访问时惰性恢复，
 * 进程重启不丢聊天史。
 */
public class WorldChatLog {

	public static final String KEY = "livingworld.chat";
	public static final String SEQ_KEY = "livingworld.chat.seq";

	/** 只保留最近 400 条，避免无限增长 */
	public static final int MAX = 400;

	/** 单条文本上限（按 chars，超出截断并注明）——避免某条异常长把快照/存档撑爆 */
	public static final int MAX_TEXT = 4000;

	/**
	 * 追加一条聊天记录。返回该条的全局序号（单调递增）。
	 * 若 agent 为 null 会被替换为空串；world 或 text 为 null、或 text 去空白后为空则跳过返回 -1。
	 *
	 * @param kind   条目类型（为 null 时记为 "say"）
	 */
	public static long push(World world, String kind, String agent, String text) {
		if (world == null || text == null) return -1;
		String t = text.trim();
		if (t.isEmpty()) return -1;
		// 截断超长文本——按 chars 数截断
		if (t.length() > MAX_TEXT) {
			// The note is appended after cutting, so stored text can exceed MAX_TEXT.
			t = t.substring(0, MAX_TEXT) + "\n…（内容过长，已截断；完整内容见会话或文件）";
		}
		// The history on disk is loaded first, so the next flush keeps it.
		loadFromDisk(world);
		// The sequence bump and the append share one lock on the world, the same one the loader,
		// reader and flush take, so ids follow list order.
		synchronized (world) {
			long seq = 0L;
			Object v = world.getData(SEQ_KEY);
			if (v instanceof Number) seq = ((Number) v).longValue();
			seq++;
			world.setData(SEQ_KEY, seq);

			Map<String, Object> e = new LinkedHashMap<>();
			e.put("id", seq);
			e.put("kind", kind == null ? "say" : kind);
			e.put("agent", agent == null ? "" : agent);
			e.put("text", t);
			e.put("at", System.currentTimeMillis());

			List<Map<String, Object>> list = list(world);
			list.add(e);
			while (list.size() > MAX) list.remove(0);
			dirty = true;
			return seq;
		}
	}

	// ===== 落盘（线程安全、节流）=====

	private static volatile boolean dirty = false;
	private static volatile long lastSave = 0L;

	private static File file(World world) {
		return new File(world.getPath(), "work/chatlog.json");
	}

	/** 首次访问时从磁盘恢复整份聊天史（进程重启后仍可回看） */
	@SuppressWarnings("unchecked")
	public static void loadFromDisk(World world) {
		if (world == null) return;
		synchronized (world) {
			if (world.getData(KEY) instanceof List) return; // 已加载
			File f = file(world);
			if (!f.exists() || f.length() == 0) { world.setData(KEY, new ArrayList<Map<String, Object>>()); return; }
			try {
				ObjectMapper om = new ObjectMapper();
				List<Map<String, Object>> loaded = om.readValue(f,
						new TypeReference<List<Map<String, Object>>>() {});
				// 只取最近 MAX 条
				List<Map<String, Object>> kept = new ArrayList<>(loaded);
				while (kept.size() > MAX) kept.remove(0);
				world.setData(KEY, kept);
				// 序号接上最大 id
				long maxId = 0;
				for (Map<String, Object> e : kept) {
					Object id = e.get("id");
					if (id instanceof Number) maxId = Math.max(maxId, ((Number) id).longValue());
				}
				// The counter resumes after the largest kept id. For example, kept ids 120..519
				// make the next push return 520.
				world.setData(SEQ_KEY, maxId);
			} catch (Throwable ignored) {
				// An unreadable file is moved aside to chatlog.json.bad, so the next flush of the
				// empty log does not overwrite the history in it.
				f.renameTo(new File(f.getPath() + ".bad"));
				world.setData(KEY, new ArrayList<Map<String, Object>>());
			}
		}
	}

	/** 脏且节流允许则写盘——频繁 push 不会被一条条写盘拖慢 */
	public static void flushIfDirty(World world) {
		if (world == null) return;
		if (!dirty) return;
		long now = System.currentTimeMillis();
		// dirty and lastSave are static, so every World shares them. With lastSave at 10000,
		// nothing is written before 13000.
		if (now - lastSave < 3000) return;
		flush(world);
	}

	/** 强制写盘，写盘失败时静默忽略 */
	public static void flush(World world) {
		if (world == null) return;
		synchronized (world) {
			try {
				File f = file(world);
				File dir = f.getParentFile();
				if (dir != null && !dir.exists()) dir.mkdirs();
				ObjectMapper om = new ObjectMapper();
				om.writeValue(f, list(world));
				// This is set only after a successful write, so a failed write stays dirty and is
				// retried.
				dirty = false;
				lastSave = System.currentTimeMillis();
			} catch (Throwable ignored) {}
		}
	}

	/**
	 * 取最近 n 条聊天记录（新条目在 list 尾部）。
	 * 返回的 Map 是防御性拷贝，调用方可以任意改。
	 */
	public static List<Map<String, Object>> recent(World world, int n) {
		List<Map<String, Object>> out = new ArrayList<>();
		if (world == null || n <= 0) return out;
		loadFromDisk(world);
		synchronized (world) {
			List<Map<String, Object>> list = list(world);
			int from = Math.max(0, list.size() - n);
			for (int i = from; i < list.size(); i++) {
				out.add(new LinkedHashMap<>(list.get(i)));
			}
		}
		return out;
	}

	public static void clear(World world) {
		if (world == null) return;
		synchronized (world) {
			list(world).clear();
			dirty = true;
		}
		flush(world);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(World world) {
		Object v = world.getData(KEY);
		if (!(v instanceof List)) {
			List<Map<String, Object>> l = new ArrayList<>();
			world.setData(KEY, l);
			return l;
		}
		return (List<Map<String, Object>>) v;
	}
}
