/*
 * Holds the token counts reported for requests. The setters fill one usage, and add sums another
 * usage into this one field by field to give running totals.
 */
package telbedor.lang.ai;

/**
 * Token用量，数值来自服务的usage，可以累加。
 */
public class TokenUsage {
	/**
	 * Each counter starts at zero, so a fresh instance can serve as an accumulator.
	 */
	int promptTokens;
	int completionTokens;
	int totalTokens;
	/** 命中缓存的提示词token数 */
	int hitTokens;
	/** 未命中缓存的提示词token数 */
	int missTokens;
	
	/**
	 * 累加另一个用量，null不做处理。
	 */
	public void add(TokenUsage usage) {
		// Callers can pass an absent usage without checking it first.
		if(usage == null) {
			return;
		}
		promptTokens += usage.promptTokens;
		completionTokens += usage.completionTokens;
		// The total is summed like the other fields rather than recomputed, so 100+30 and 150+40
		// give 420 only if the inputs' totals did.
		totalTokens += usage.totalTokens;
		hitTokens += usage.hitTokens;
		missTokens += usage.missTokens;
	}

	public int getPromptTokens() {
		return promptTokens;
	}

	public void setPromptTokens(int promptTokens) {
		this.promptTokens = promptTokens;
	}

	public int getCompletionTokens() {
		return completionTokens;
	}

	public void setCompletionTokens(int completionTokens) {
		this.completionTokens = completionTokens;
	}

	public int getTotalTokens() {
		return totalTokens;
	}

	public void setTotalTokens(int totalTokens) {
		this.totalTokens = totalTokens;
	}

	public int getHitTokens() {
		return hitTokens;
	}

	public void setHitTokens(int hitTokens) {
		this.hitTokens = hitTokens;
	}

	public int getMissTokens() {
		return missTokens;
	}

	public void setMissTokens(int missTokens) {
		this.missTokens = missTokens;
	}

	@Override
	public String toString() {
		// The cache hit and miss counts are left out of this text.
		return "TokenUsage{prompt=" + promptTokens + ", completion=" + completionTokens + ", total=" + totalTokens + "}";
	}
}
