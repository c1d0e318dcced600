/*
 * For each period from 1 up to min(MAX_PERIOD, length / MIN_REPEATS), it walks back from the end
 * while each character equals the one a period earlier. The first period whose span covers enough
 * repeats and characters, and whose last block is not blank, sets loop.
 */
package telbedor.lang.util.text;

/**
 * 检测流式输出的文本末尾是否在重复循环（模型反复输出同一段内容）。
 * 
 * 末尾有一段内容连续重复了至少MIN_REPEATS次，并且重复部分的总长度不少于MIN_LOOP_CHARS时视为循环。
 * 末尾可以停在重复块的中间，比如"ABCABCABCAB"。
 */
public class TailRepetitionGuard {
	/** 重复块的最大长度（字符） */
	public static final int MAX_PERIOD = 2000;
	/** 至少重复的次数 */
	public static final int MIN_REPEATS = 3;
	/** 重复部分至少的总长度（字符），避免把较短的正常重复（如分隔线）当成循环 */
	public static final int MIN_LOOP_CHARS = 300;
	
	public static class Result {
		public boolean loop;
	}
	
	public Result detect(String text) {
		Result result = new Result();
		if(text == null) {
			return result;
		}
		
		int len = text.length();
		int maxPeriod = Math.min(MAX_PERIOD, len / MIN_REPEATS);
		for(int period = 1; period <= maxPeriod; period++) {
			// 从末尾往前，统计和前一个周期相同的字符数
			int same = 0;
			int i = len - 1;
			while(i - period >= 0 && text.charAt(i) == text.charAt(i - period)) {
				same++;
				i--;
			}
			
			// The span adds the first copy, which has nothing before it to match: for
			// "ABCABCABCAB" with period 3, same is 8, span 11, and 11 / 3 gives 3 repeats.
			int span = same + period;
			if(span / period >= MIN_REPEATS && span >= MIN_LOOP_CHARS
					&& !text.substring(len - period).trim().isEmpty()) {
				result.loop = true;
				return result;
			}
		}
		return result;
	}
}
