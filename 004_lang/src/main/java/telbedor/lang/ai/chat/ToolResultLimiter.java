/*
 * Keeps oversized tool results out of the model context. limit returns short strings unchanged.
 * For longer ones, it saves the full text to a date-based folder under the world path and returns
 * the head and tail joined by a note giving the omitted count and the file path. The three limits
 * are read once from system properties when the class loads, and fall back to their defaults.
 */
package telbedor.lang.ai.chat;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmeta.World;

import telbedor.lang.executor.Executor;

/**
 * 工具结果截断：单个工具一次返回的内容特别大时，避免整段塞进上下文。
 *
 * 策略：超过 MAX_CHARS 时保留「头 + 尾」，中间置换一句提示，并把完整内容落盘，让模型按需分段读取。
 */
public class ToolResultLimiter {
	public static final String TAG = ToolResultLimiter.class.getName();

	/** 单个工具结果最大保留字符数（含头尾合计） */
	public static int MAX_CHARS = 60000;
	/** 保留开头的字符数 */
	public static int HEAD_CHARS = 48000;
	/** 保留结尾的字符数 */
	public static int TAIL_CHARS = 8000;

	static {
		//可通过系统属性调整。读不到/非法值时保持默认
		MAX_CHARS = intProperty("telbedor.ai.toolResultMaxChars", MAX_CHARS);
		HEAD_CHARS = intProperty("telbedor.ai.toolResultHeadChars", HEAD_CHARS);
		TAIL_CHARS = intProperty("telbedor.ai.toolResultTailChars", TAIL_CHARS);
	}
	/**
	 * A blank or non-integer value returns the default; negative numbers are accepted as given.
	 */
	private static int intProperty(String name, int def) {
		try {
			String v = System.getProperty(name);
			if(v == null || v.trim().isEmpty()) return def;
			return Integer.parseInt(v.trim());
		}catch(Exception e) {
			return def;
		}
	}

	/**
	 * 若结果超长则截断并把完整内容落盘，返回截断后的内容；否则原样返回。
	 * @param result 工具执行结果
	 * @return 截断后的结果，或原结果
	 */
	public static String limit(String result) {
		// A MAX_CHARS of zero or below turns truncation off entirely.
		if(result == null || MAX_CHARS <= 0 || result.length() <= MAX_CHARS) return result;

		//头尾都不能超过总上限，否则相邻部分会重叠
		int head = Math.min(HEAD_CHARS, MAX_CHARS);
		// Tail gets whatever the head leaves under the cap. With the defaults, head is 48000 and
		// tail is min(8000, 12000) = 8000, so a 100000-character result omits 44000 characters.
		int tail = Math.min(TAIL_CHARS, Math.max(0, MAX_CHARS - head));
		int omitted = result.length() - head - tail;
		//省略量不足以构成有意义的截断（头尾已覆盖整串），原样返回
		if(omitted <= 0) return result;

		// Saved before building the summary; a null path switches the closing note to the
		// save-failed wording.
		String path = save(result);

		StringBuilder sb = new StringBuilder(head + tail + 512);
		sb.append(result, 0, head);
		sb.append("\n\n……（此处省略 ").append(omitted).append(" 字符）……\n\n");
		sb.append(result.substring(result.length() - tail));

		sb.append("\n\n【工具结果过长】本次工具结果共 ").append(result.length()).append(" 字符，为不撑爆上下文已自动截断（保留首尾）。");
		if(path != null) {
			sb.append("完整内容已保存到：").append(path)
					.append("；需要中间部分时用文件读取类工具（如 readFileChunk）分段读取该文件，不要靠猜。");
		}else {
			sb.append("（完整内容落盘失败。）");
		}
		return sb.toString();
	}

	/** 把完整内容落盘到工作目录，失败返回 null（不影响主流程） */
	private static String save(String content) {
		try {
			// The slashes in the pattern make year, month and day nested folders.
			SimpleDateFormat ymd = new SimpleDateFormat("yyyy/MM/dd");
			String dirPath = World.getInstance().getPath() + "/work/tool_results/" + ymd.format(new Date());
			File dir = new File(dirPath);
			if(!dir.exists() && !dir.mkdirs()) return null;
			// The file name is the current time in milliseconds.
			File file = new File(dir, "tool_result_" + System.currentTimeMillis() + ".txt");
			try(FileWriter fw = new FileWriter(file)){
				fw.write(content);
			}
			return file.getAbsolutePath();
		}catch(Exception e) {
			Executor.info(TAG, "保存超长工具结果失败", e);
			return null;
		}
	}
}
